/*
 * Static helpers shared across the app: device and feature checks, permission requests, option
 * storage, audio control, a wake lock and service start-up. System services and device facts are
 * fetched lazily from ApplicationClass.getAppContext() and kept in static fields. Boolean wrapper
 * fields use null to mean not yet computed. Option getters and setters read and write the "option"
 * SharedPreferences file by key, so each getter returns what its matching setter last stored or a
 * fixed default. Location requests end in requestPermission, which records refusals in the
 * "denied_permission" file and later sends the user to the app's settings page instead of asking
 * again.
 */
package kr.pe.designerj.airbudspopup.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.InstantFgService;
import kr.pe.designerj.airbudspopup.MainService;
import kr.pe.designerj.airbudspopup.R;

public class AppUtils {
    /**
     * Computed once and cached: true only for an HTC-made device running API 23.
     */
    public static boolean isHtc23() {
        if (htc23Cache == null) {
            htc23Cache = Build.MANUFACTURER.toLowerCase().contains("htc") && Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
        }
        return htc23Cache;
    }

    /**
     * Null until isHtc23 first runs; afterwards holds its answer for the life of the process.
     */
    private static Boolean htc23Cache;

    private static boolean isHuawei() {
        // Matches either the manufacturer or the brand case-insensitively, so a device whose brand
        // string contains the name still counts when the manufacturer string differs.
        return Build.MANUFACTURER.toLowerCase().contains("huawei") || Build.BRAND.toLowerCase().contains("huawei");
    }

    /**
     * Reports whether the lock screen is currently restricting input; returns false when the
     * keyguard service cannot be obtained.
     */
    public static boolean isKeyguardLocked() {
        AppUtils.log("");

        // The manager is fetched once and reused; a null result leaves the field null, so the
        // lookup is tried again on the next call.
        if (keyguardManager == null) keyguardManager = (KeyguardManager) ApplicationClass.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return false;
        } else {
            return keyguardManager.inKeyguardRestrictedInputMode();
        }
    }

    private static KeyguardManager keyguardManager;

    /**
     * An application-info lookup doubles as an existence check: a NameNotFoundException means the
     * package is absent, so false is returned instead of the exception propagating.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            AppUtils.log("exist : " + packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.log("NOT exist : " + packageName);
            return false;
        }
    }

    /**
     * Filled lazily by getPackageManager and shared by every feature and package check in this
     * class.
     */
    private static PackageManager packageManager;

    /**
     * A hardware feature flag does not change while the process runs, so the first PackageManager
     * answer is kept in hasMicrophoneCache.
     */
    public static boolean hasMicrophone() {
        if (hasMicrophoneCache == null) {
            hasMicrophoneCache = getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        return hasMicrophoneCache;
    }

    private static Boolean hasMicrophoneCache;

    public static boolean isMusicActive() {
        if (getAudioManager() == null) {
            return false;
        } else {
            return getAudioManager().isMusicActive();
        }
    }

    /**
     * Reads the system's current night-mode bits, independent of the stored dark_theme_type
     * option; a uiMode of UI_MODE_TYPE_NORMAL | UI_MODE_NIGHT_YES masks to UI_MODE_NIGHT_YES and
     * yields true.
     */
    public static boolean isDarkMode() {
        int uiMode = ApplicationClass.getAppContext().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung") || Build.BRAND.toLowerCase().contains("samsung");
    }

    public static boolean isSamsungOrHuawei() {
        if (samsungOrHuaweiCache == null) {
            // Both vendor checks run only on the first call; later calls return the cached
            // combined answer.
            samsungOrHuaweiCache = isSamsung() || isHuawei();
        }
        return samsungOrHuaweiCache;
    }

    private static Boolean samsungOrHuaweiCache;

    public static boolean hasTelephony() {
        if (hasTelephonyCache == null) {
            hasTelephonyCache = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        return hasTelephonyCache;
    }

    private static Boolean hasTelephonyCache;

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // Logging is disabled in this build.
    public static void log(String s) {
    }

    /**
     * On API 23 and later muting goes through adjustStreamVolume with ADJUST_MUTE or ADJUST_UNMUTE
     * and no flags, so no volume UI appears; older releases use setStreamMute.
     */
    public static void setStreamMuted(int streamType, boolean flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int adjustVal;
            if (flag) {
                adjustVal = AudioManager.ADJUST_MUTE;
            } else {
                adjustVal = AudioManager.ADJUST_UNMUTE;
            }
            getAudioManager().adjustStreamVolume(streamType, adjustVal, 0);
        } else {
            getAudioManager().setStreamMute(streamType, flag);
        }
    }

    /**
     * Targets the store app's package directly; when it is not installed, the
     * ActivityNotFoundException text is shown in a long toast instead of the exception escaping.
     */
    public static void openPlayStore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=kr.pe.designerj.airbudspopup"));
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the system would show a rationale for either permission, the user has refused before, so
     * the app settings screen opens instead; otherwise both permissions are requested together
     * under request code 2.
     */
    public static void requestPhoneAndContactsPermission(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            openAppSettings(activity);
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS}, 2);
        }
    }

    /**
     * Below API 23 overlay drawing needs no runtime grant, so nothing is opened. Otherwise the
     * settings screen is scoped to this package with a package: URI and started for result with
     * code 0, and a missing screen is only logged.
     */
    public static void requestOverlayPermission(Activity activity) {
        AppUtils.log("");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ApplicationClass.getAppContext().getPackageName())), 0);
        } catch (ActivityNotFoundException e) {
            AppUtils.log(e.toString());
        }
    }

    /**
     * Opens the system list of notification listeners for result with code 0; if no activity
     * handles it, the failure is only logged.
     */
    public static void requestNotificationListenerPermission(Activity activity) {
        AppUtils.log("");
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 0);
        } catch (ActivityNotFoundException e) {
            AppUtils.log(e.toString());
        }
    }

    /**
     * Picks a step from the current grants. With background access already held, the settings page
     * opens. On API 29+ with fine location granted, an explanatory dialog comes first and its OK
     * button requests background location with code 3. Otherwise fine location is requested with
     * code 0.
     */
    public static void requestLocationPermission(Activity activity) {
        if (!hasBackgroundLocationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        requestPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, 3);
                    }
                };
                // API 30 and later get the dialog whose message names the system's own label for
                // the background option.
                if (Build.VERSION.SDK_INT    >= Build.VERSION_CODES.R) {
                    showLocationPermissionInfoDialog(activity, runnable);
                } else {
                    AppUtils.showLocationDialog(activity, runnable);
                }
            } else {
                requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 0);
            }
        } else {
            openAppSettings(activity);
        }
    }

    /**
     * Two-step escalation: a permission already marked denied goes straight to app settings.
     * Otherwise, if a rationale is due because of an earlier refusal, it is marked denied now and
     * requested once more, so the next call lands on settings.
     */
    public static void requestPermission(Activity activity, String permission, int code) {
        AppUtils.log(permission);

        if (isPermissionDenied(permission)) {
            openAppSettings(activity);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                markPermissionDenied(permission);
            }
            ActivityCompat.requestPermissions(activity, new String[] {permission}, code);
        }
    }

    /**
     * After one refusal, as signalled by the rationale check, the settings page opens; otherwise
     * RECORD_AUDIO is requested with code 1.
     */
    public static void requestMicrophonePermission(Activity activity) {
        AppUtils.log("");
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            openAppSettings(activity);
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /**
     * The flag is stored under the permission name itself; apply() updates the in-memory copy at
     * once and writes to disk in the background. No method in this class removes it.
     */
    public static void markPermissionDenied(String permission) {
        AppUtils.log(permission);
        ApplicationClass.getAppContext().getSharedPreferences("denied_permission", Context.MODE_MULTI_PROCESS).edit().putBoolean(permission, true).apply();
    }

    /**
     * Depth-first: the view itself is set first, then every descendant of a ViewGroup, so the
     * whole subtree ends up in the same enabled state.
     */
    public static void setViewEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewEnabledRecursive(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Each option setter writes one key of the "option" file with apply(); the matching getter
     * reads it back with its own default.
     */
    public static void setGenImage(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("3_gen_image", flag);
        editor.apply();
    }

    public static void setDarkThemeType(int type) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("dark_theme_type", type);
        editor.apply();
    }

    /**
     * Clamps into 20..100 before storing: 5 becomes 20, 150 becomes 100 and 60 is kept. getMicGain
     * returns 80 when nothing was stored.
     */
    public static void setMicGain(int micGain) {
        if (micGain < 20) {
            micGain = 20;
        } else if (100 < micGain) {
            micGain = 100;
        }

        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("mic_gain", micGain);
        editor.apply();
    }

    public static void setNotificationWidget(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("notification_widget", flag);
        editor.apply();
    }

    /**
     * Turns the screen on bright for at most 15 seconds. ACQUIRE_CAUSES_WAKEUP wakes the display,
     * the timeout passed to acquire releases the lock automatically, and ON_AFTER_RELEASE keeps
     * the screen on briefly after release. A new lock object is created on every call.
     */
    public static void acquireWakeLock() {
        AppUtils.log("");

        if (powerManager == null) powerManager = (PowerManager) ApplicationClass.getAppContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "airbudspopup:Utility");
        if (wakeLock != null) {
            wakeLock.acquire(15000);
        } else {
            AppUtils.log("Error");
        }
    }

    private static PowerManager powerManager;

    public static void setProImage(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("pro_image", flag);
        editor.apply();
    }

    /**
     * Scales value by percent and truncates toward zero: percentOf(250, 12.5f) is 250 * 0.125 =
     * 31.25, giving 31, and percentOf(-7, 50f) gives -3.
     */
    public static int percentOf(int value, float percent) {
        return (int)(value * (percent / 100f));
    }

    public static void setReadCaller(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("read_caller", flag);
        editor.apply();
    }

    /**
     * A down event followed by an up event with the same key code makes one full key press;
     * nothing is sent when no audio manager is available.
     */
    public static void dispatchMediaKey(int keyCode) {
        if (getAudioManager() != null) {
            getAudioManager().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            getAudioManager().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    public static void setVoiceFocus(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("voice_focus", flag);
        editor.apply();
    }

    /**
     * On API 30 and later the system supplies the localized name of the background-location
     * option; on older releases, or if that call throws anything, the English literal below is
     * returned.
     */
    private static String getBackgroundPermissionLabel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return getPackageManager().getBackgroundPermissionOptionLabel().toString();
            } catch (Throwable e) {
                AppUtils.log("getAllowAllTheTimeLabel() : Exception : " + e);
            }
        }
        return "Allow all the time";
    }

    public static void setWearingDetection(boolean flag) {
        SharedPreferences.Editor editor = ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("wearing_detection", flag);
        editor.apply();
    }

    public static AudioManager getAudioManager() {
        // May return null when the service is unavailable. isMusicActive and dispatchMediaKey
        // skip their work in that case.
        if (audioManager == null) audioManager = (AudioManager) ApplicationClass.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    private static AudioManager audioManager;

    /**
     * The dialog cannot be dismissed by tapping outside it. runnableYes runs only from the OK
     * button, after the dialog is dismissed, and only when it is not null.
     */
    public static void showLocationDialog(Activity activity, Runnable runnableYes) {
        AppUtils.log("");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location);
        builder.setMessage(activity.getString(R.string.location_expl2));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (runnableYes != null) runnableYes.run();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static boolean isGenImage() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("3_gen_image", false);
    }

    /**
     * Follows the same flow as showLocationDialog, but adds a custom layout and formats the
     * message with the label from getBackgroundPermissionLabel.
     */
    private static void showLocationPermissionInfoDialog(Activity activity, Runnable onclickPositiveButton) {
        AppUtils.log("");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location_permission_info_title);
        builder.setView(R.layout.layout_location_permission_info);
        builder.setMessage(activity.getString(R.string.location_permission_info, getBackgroundPermissionLabel()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onclickPositiveButton != null) onclickPositiveButton.run();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Any stored type other than the default 0 counts as enabled.
     */
    public static boolean isDarkThemeEnabled() {
        return getDarkThemeType() != 0;
    }

    /**
     * Opens this package's details page in system settings; the request methods fall back to it
     * when a permission should not be asked for again in the app.
     */
    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static int getDarkThemeType() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getInt("dark_theme_type", 0);
    }

    /**
     * Tries a plain startService first. If the platform refuses with IllegalStateException, as it
     * does for background apps on API 26 and later, InstantFgService is started in the foreground
     * instead. On older releases the exception is only logged.
     */
    public static void startMainService(Context context) {
        AppUtils.log("");
        try {
            context.startService(new Intent(context, MainService.class));
        } catch (IllegalStateException e) {
            AppUtils.log("IllegalStateException");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, InstantFgService.class));
            }
        }
    }

    public static int getMicGain() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getInt("mic_gain", 80);
    }

    /**
     * DEBUG builds always get false. Otherwise the stored value is used, defaulting to true when
     * unset because !DEBUG is true on that path.
     */
    public static boolean isNotificationWidgetEnabled() {
        if (ApplicationClass.DEBUG) return false;
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("notification_widget", !ApplicationClass.DEBUG);
    }

    public static boolean isProImage() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("pro_image", false);
    }

    /**
     * DEBUG builds get false regardless of the stored option.
     */
    public static boolean isReadCallerEnabled() {
        if (ApplicationClass.DEBUG) return false;
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("read_caller", false);
    }

    public static boolean isVoiceFocusEnabled() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("voice_focus", false);
    }

    public static boolean isWearingDetectionEnabled() {
        return ApplicationClass.getAppContext().getSharedPreferences("option", Context.MODE_MULTI_PROCESS).getBoolean("wearing_detection", false);
    }

    /**
     * Cached after the first call and taken from the application context.
     */
    private static PackageManager getPackageManager() {
        if (packageManager == null) packageManager = ApplicationClass.getAppContext().getPackageManager();
        return packageManager;
    }

    /**
     * API 23 and later have a public isStreamMute; earlier releases reach the same-named method
     * through ReflectionInvoker and unbox its result as a Boolean.
     */
    public static boolean isStreamMuted(int streamType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getAudioManager().isStreamMute(streamType);
        } else {
            return (Boolean) ReflectionInvoker.invoke(getAudioManager(), "isStreamMute", streamType);
        }
    }

    /**
     * Reads the flag written by markPermissionDenied; false when the permission was never marked.
     */
    public static boolean isPermissionDenied(String permission) {
        return ApplicationClass.getAppContext().getSharedPreferences("denied_permission", Context.MODE_MULTI_PROCESS).getBoolean(permission, false);
    }

    /**
     * All three must hold, and evaluation stops at the first missing grant.
     */
    public static boolean hasAllBackgroundPermissions() {
        return hasBackgroundLocationPermission() && canDrawOverlays() && isNotificationListenerEnabled();
    }

    /**
     * Before API 23 overlay permission is granted at install time, so true is returned without a
     * check.
     */
    public static boolean canDrawOverlays() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(ApplicationClass.getAppContext());
        } else {
            result = true;
        }
        AppUtils.log("result=" + result);
        return result;
    }

    /**
     * True when this app's package name is in the system's set of enabled notification listeners.
     */
    public static boolean isNotificationListenerEnabled() {
        boolean result = NotificationManagerCompat.getEnabledListenerPackages(ApplicationClass.getAppContext()).contains(ApplicationClass.getAppContext().getPackageName());
        AppUtils.log("result=" + result);
        return result;
    }

    /**
     * Before API 29 there is no separate background grant and fine location also covers background
     * use, so that is checked instead. requestLocationPermission uses this result to decide
     * whether anything is left to ask for.
     */
    public static boolean hasBackgroundLocationPermission() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            result = ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        AppUtils.log("result=" + result);
        return result;
    }

    /**
     * Both permissions must be granted for the first two checks to yield true, before the
     * API-level override below.
     */
    public static boolean hasPhoneAndContactsPermission() {
        boolean result = ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        result = result && ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        // Always reported as not granted on Android P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = false;
        }
        AppUtils.log("result=" + result);
        return result;
    }

    public static boolean hasRecordAudioPermission() {
        boolean result = ContextCompat.checkSelfPermission(ApplicationClass.getAppContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        AppUtils.log("result=" + result);
        return result;
    }

    private static LocationManager locationManager;

    /**
     * Returns true when either the GPS or the network provider is on. Without a location service
     * it returns false and the field stays null, so the lookup is retried next time.
     */
    public static boolean isLocationEnabled() {
        if (locationManager == null) {
            if ((locationManager = (LocationManager) ApplicationClass.getAppContext().getSystemService(Context.LOCATION_SERVICE)) == null) return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Both installed-variant checks go through isPackageInstalled with a fixed package name.
     */
    public static boolean isFreeVersionInstalled() {
        return AppUtils.isPackageInstalled("kr.pe.designerj.airbudspopup.free");
    }

    public static boolean isProVersionInstalled() {
        return AppUtils.isPackageInstalled("kr.pe.designerj.airbudspopup");
    }
}
