/*
 * Sets up app-wide state when the process starts. It stores the application context in a static
 * field, creates three silent notification channels on Android 8.0 and later, clears earlier
 * notifications, then starts MainService and binds to it. The bound service instance is kept in a
 * static field for getMainService, which returns null until the connection delivers it. After a
 * disconnect it returns null again and a new bind is issued. onTerminate clears both static
 * references.
 */
package kr.pe.designerj.airbudspopup;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import kr.pe.designerj.airbudspopup.ui.NotificationHelper;
import kr.pe.designerj.airbudspopup.util.AppUtils;

public class ApplicationClass extends Application {

    public static final boolean DEBUG = false;

    public static boolean freeVersionDialogShown;
    private static Context appContext;
    private static MainService mainService;

    private void bindMainService() {
        AppUtils.log("");
        Intent intent = new Intent(ApplicationClass.this, MainService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connected binder is cast
        // to MainService.LocalBinder, so the service must return that type.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AppUtils.log("");
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppUtils.log("");

                // Clears the reference so callers see null while the rebind is pending.
                mainService = null;
                bindMainService();
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Cancels notification ids 1 and 2 and the microphone-listening id, and does nothing if no
     * NotificationManager is returned.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(2);
            nm.cancel(1);
            nm.cancel(NotificationHelper.NOTIFICATION_ID_MICROPHONE_LISTEN);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MainService getMainService() {
        return mainService;
    }

    /**
     * Channel names come from getAppContext(), so this must run after onCreate has set appContext.
     * Below Android 8.0 there are no channels and nothing is done.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelPopup =
                    new NotificationChannel("notification_channel_popup",
                            getAppContext().getString(R.string.battery_info),
                            NotificationManager.IMPORTANCE_DEFAULT);
            // No sound and no launcher badge for this channel; the widget channel is set up the
            // same way.
            channelPopup.setSound(null, null);
            channelPopup.setShowBadge(false);

            NotificationChannel channelWidget =
                    new NotificationChannel("notification_channel_widget",
                            getAppContext().getString(R.string.notification_widget),
                            NotificationManager.IMPORTANCE_DEFAULT);
            channelWidget.setSound(null, null);
            channelWidget.setShowBadge(false);

            NotificationChannel channelMicListen =
                    new NotificationChannel("notification_channel_mic_listen",
                            getAppContext().getString(R.string.mic_listen),
                            NotificationManager.IMPORTANCE_DEFAULT);
            channelMicListen.setSound(null, null);
            // Only the microphone channel turns on the notification light, in the accent color.
            channelMicListen.setLightColor(ContextCompat.getColor(context,R.color.colorAccent));
            channelMicListen.enableLights(true);

            NotificationManager nm
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channelPopup);
                nm.createNotificationChannel(channelWidget);
                nm.createNotificationChannel(channelMicListen);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log("");
        // Set first because createNotificationChannels reads its strings through getAppContext().
        appContext = this;

        createNotificationChannels(this);

        cancelNotifications(this);
        AppUtils.startMainService(this);
        bindMainService();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices these statics go
        // away with the process.
        super.onTerminate();
        AppUtils.log("");
        appContext = null;
        mainService = null;
    }
}
