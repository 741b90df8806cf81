/*
 * Drives the app's main settings screen: three permission cards, a status card showing live
 * battery text for a connected device, and option rows whose settings are saved through AppUtils
 * and pushed to the shared MainService. onResume registers a broadcast receiver, refreshes option
 * states and the UI, then polls every 50 ms until the service exists and refreshes again through
 * refreshAll. While all permissions are granted and a device name is known, updateUi reposts
 * itself every 100 ms on the handler, keeps a battery scan running and also forwards the snapshot
 * to the widget. onPause undoes the resume work: it unregisters the receiver, pauses the gear
 * animations, stops the battery scan and drops pending refreshes.
 */
package kr.pe.designerj.airbudspopup;

import Hub.ActivityHook;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import kr.pe.designerj.airbudspopup.core.BatteryHistory;
import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.ui.CheckImageView;
import kr.pe.designerj.airbudspopup.ui.PopupNotifier;
import kr.pe.designerj.airbudspopup.ui.TextFadeSwitcher;
import kr.pe.designerj.airbudspopup.ui.WidgetNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;
import kr.pe.designerj.airbudspopup.util.PlaceholderHooks;

/**
 * Every service call here is guarded against ApplicationClass.getMainService() returning null,
 * because the activity can be shown before the service exists.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created with the activity on the main thread, so the repeating updateUi refresh runs on the
     * UI thread; onPause and every repost clear it with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    private CardView mainCard;
    private TextView titleText;
    private TextFadeSwitcher descriptionSwitcher;
    private CheckImageView voiceFocusImage;
    private ImageView gearImage;
    private ObjectAnimator gearAnimator;
    private CardView locationCard;
    private View locationCheck;
    private View expl2View;
    private CardView drawOverCard;
    private View drawOverCheck;
    private CardView notificationCard;
    private View notificationCheck;

    private TextView optionsLabel;
    private View notificationWidgetOption;
    private CheckBox notificationWidgetCheckbox;
    private TextView notificationWidgetLabel;
    private View officialVersionInfo;
    private CheckBox gen3ImageCheckbox;
    private CheckBox proImageCheckbox;
    private CheckBox darkThemeCheckbox;
    private CheckBox wearingDetectionCheckbox;
    private TextView wearingDetectionLabel;
    private View readCallerOptionVisible;
    private View readCallerOption;
    private CheckBox readCallerCheckbox;
    private TextView readCallerLabel;
    private View officialVersionInfoReadCaller;
    private View micListenOption;
    private CheckBox micListenCheckbox;
    private TextView micListenLabel;
    private View officialVersionInfoMicListen;
    private View micListenDetail;
    private SeekBar micGainSeekBar;
    private ImageView gearMicListenImage;
    private ObjectAnimator gearMicListenAnimator;

    /**
     * Zero only for the first waitForService call, so the first check runs at once; afterwards it
     * stays 50 ms for this instance, also across later resumes.
     */
    private long retryDelay = 0L;
    /**
     * Static, so it reflects whichever instance last ran onResume or onPause; isInForeground reads
     * it without needing an instance.
     */
    private static boolean resumed;

    /**
     * One listener shared by the three "official version" info views; each opens the same
     * confirmation dialog.
     */
    private final View.OnClickListener openInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOfficialInfoDialog();
        }
    };
    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is hidden
     * are missed and onResume's own updateUi covers them.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped before the switch, which needs a non-null
            // string.
            if (intent.getAction() == null) return;

            AppUtils.log("");

            // All five actions funnel into updateUi; any other action falls through the switch and
            // does nothing.
            switch (intent.getAction()) {
                case "kr.pe.designerj.airbudspopup.AIRBUDS_DISCONNECTED":
                case "kr.pe.designerj.airbudspopup.AIRBUDS_FORCE_DISCONNECTED":
                case "kr.pe.designerj.airbudspopup.AIRBUDS_CONNECTED":
                case "kr.pe.designerj.airbudspopup.AIRBUDS_NAME_UPDATE":
                case "kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED":
                    updateUi();
                    break;
            }
        }
    };

    // Binds the views and starts the endless gear rotation animations.
    private void bindViews() {
        mainCard = findViewById(R.id.card_main);
        titleText = mainCard.findViewById(R.id.text_title);
        descriptionSwitcher = mainCard.findViewById(R.id.text_expl);
        // The switcher must get its layout before any setText call; updateUi relies on this
        // because bindViews runs from onCreate, before the first onResume.
        descriptionSwitcher.setLayout(R.layout.layout_text_fade_switcher);

        locationCard = findViewById(R.id.card_location);
        locationCheck = locationCard.findViewById(R.id.image_check);
        expl2View = findViewById(R.id.text_expl2);

        drawOverCard = findViewById(R.id.card_draw_over);
        drawOverCheck = drawOverCard.findViewById(R.id.image_check);

        notificationCard = findViewById(R.id.card_notification);
        notificationCheck = notificationCard.findViewById(R.id.image_check);

        optionsLabel = findViewById(R.id.text_options);
        notificationWidgetOption = findViewById(R.id.layout_notification_widget_option);
        notificationWidgetCheckbox = findViewById(R.id.checkbox_notification_widget);
        notificationWidgetLabel = findViewById(R.id.text_notification_widget);
        officialVersionInfo = findViewById(R.id.layout_official_version_info);
        gen3ImageCheckbox = findViewById(R.id.checkbox_3gen_image);
        proImageCheckbox = findViewById(R.id.checkbox_pro_image);
        darkThemeCheckbox = findViewById(R.id.checkbox_dark_theme);
        wearingDetectionCheckbox = findViewById(R.id.checkbox_wearing_detection);
        wearingDetectionLabel = findViewById(R.id.text_wearing_detection);
        readCallerOptionVisible = findViewById(R.id.visible_layout_read_caller_option);
        readCallerOption = findViewById(R.id.layout_read_caller_option);
        readCallerCheckbox = findViewById(R.id.checkbox_read_caller);
        readCallerLabel = findViewById(R.id.text_read_caller);
        officialVersionInfoReadCaller = findViewById(R.id.layout_official_version_info_read_caller);
        micListenOption = findViewById(R.id.layout_mic_listen_option);
        micListenCheckbox = findViewById(R.id.checkbox_mic_listen);
        micListenLabel = findViewById(R.id.text_mic_listen);
        officialVersionInfoMicListen = findViewById(R.id.layout_official_version_info_mic_listen);
        micListenDetail = findViewById(R.id.layout_mic_listen_detail);
        micGainSeekBar = findViewById(R.id.seek_bar_mic_gain);
        voiceFocusImage = findViewById(R.id.image_voice_focus);

        gearImage = findViewById(R.id.image_gear);
        // The Boolean tag records the target fade state that fadeImage compares against; it must
        // be set here, because fadeImage unboxes the tag and a missing tag would throw.
        gearImage.setTag(false);
        gearImage.setAlpha(0f);

        // One full turn every 6000 ms, linear and endless; the gear starts fully transparent, so
        // it spins unseen until fadeImage shows it.
        gearAnimator = ObjectAnimator.ofFloat(gearImage, "rotation", 0, 360);
        gearAnimator.setDuration(6000);
        gearAnimator.setRepeatCount(ValueAnimator.INFINITE);
        gearAnimator.setInterpolator(new LinearInterpolator());
        gearAnimator.start();

        gearMicListenImage = findViewById(R.id.image_gear_mic_listen);
        gearMicListenImage.setTag(false);
        gearMicListenImage.setAlpha(0f);

        gearMicListenAnimator = ObjectAnimator.ofFloat(gearMicListenImage, "rotation", 0, 360);
        gearMicListenAnimator.setDuration(6000);
        gearMicListenAnimator.setRepeatCount(ValueAnimator.INFINITE);
        gearMicListenAnimator.setInterpolator(new LinearInterpolator());
        gearMicListenAnimator.start();
    }

    // Indicates whether the activity is currently in a resumed state.
    public static boolean isInForeground() {
        return resumed;
    }

    /**
     * Keeps the wear scanner running only when all of these hold: not DEBUG with the Pro version
     * installed, a device name is known, and wearing detection is on. In every other case the
     * scanner is stopped if running.
     */
    private void syncWearScanner() {
        // A missing service leaves the scanner untouched; every other exit either stops a running
        // scanner or asks the service for refreshDeviceState, which is called only while no wear
        // scan runs.
        if (ApplicationClass.getMainService() == null) {
            return;
        }

        MainService svc = ApplicationClass.getMainService();
        // This check comes first, so in DEBUG with the Pro version installed the scanner is
        // stopped even if a device is known and wearing detection is on.
        if (ApplicationClass.DEBUG && AppUtils.isProVersionInstalled()) {
            if (svc.isWearScanning()) svc.stopWearScanner();
            return;
        }

        if (svc.getAirBudsName() == null) {
            if (svc.isWearScanning()) svc.stopWearScanner();
            return;
        }

        boolean wd = AppUtils.isWearingDetectionEnabled();
        if (wd) {
            // The scan is not started directly here; refreshDeviceState is left to decide, and
            // while a scan already runs nothing is called again.
            if (!svc.isWearScanning()) svc.refreshDeviceState();
        } else {
            if (svc.isWearScanning()) svc.stopWearScanner();
        }
    }

    // 서비스 상태에 맞춰 팝업 노출을 동기화한다.
    private void syncPopupService() {
        // Unlike syncWearScanner, this reads the service once and reuses the reference.
        MainService svc = ApplicationClass.getMainService();
        if (svc == null) return;

        // In DEBUG the name popup is always dismissed, matching updateOptionVisibility, which
        // forces the widget setting off in DEBUG.
        if (ApplicationClass.DEBUG || svc.getAirBudsName() == null) {
            svc.dismissNamePopup();
            return;
        }

        if (AppUtils.isNotificationWidgetEnabled()) {
            svc.showNamePopup();
        } else {
            svc.dismissNamePopup();
        }
    }

    // Refresh the UI and the popup state once the service is available.
    private void refreshAll() {
        // Called once when waitForService first sees the service; updateUi runs before the popup
        // sync, so the views are current when the popup state changes.
        AppUtils.log("");
        updateUi();
        syncPopupService();
    }

    // Listen for broadcast updates so the UI reflects connection changes.
    private void registerStateReceiver() {
        // These five actions must match the switch cases in stateReceiver; an action added here
        // without a case there is received but ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.pe.designerj.airbudspopup.AIRBUDS_CONNECTED");
        filter.addAction("kr.pe.designerj.airbudspopup.AIRBUDS_NAME_UPDATE");
        filter.addAction("kr.pe.designerj.airbudspopup.AIRBUDS_DISCONNECTED");
        filter.addAction("kr.pe.designerj.airbudspopup.AIRBUDS_FORCE_DISCONNECTED");
        filter.addAction("kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED");
        registerReceiver(stateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the exception is only logged, so onPause never fails on it.
        try {
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.log(e.toString());
        }
    }

    // Helper to fade gear icons in sync with connection or detection state.
    private void fadeImage(final ImageView iv, boolean fadeIn) {
        // Calls that ask for the state already targeted return at once, so updateUi can call this
        // every 100 ms without restarting the 200 ms fade each time.
        if ((Boolean) iv.getTag() == fadeIn) return;

        if (fadeIn) {
            // The tag flips when the animation starts, not when it ends, so a second call with the
            // same target during the fade is already ignored.
            iv.animate().setDuration(200).alpha(1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    iv.setTag(Boolean.TRUE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {
            // Fades to alpha 0; the view keeps its place in the layout, and only its visibility to
            // the user changes.
            iv.animate().setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    iv.setTag(Boolean.FALSE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Starts a battery scan on the service only when none is running; with no service nothing
     * happens.
     */
    private void ensureBatteryScan() {
        MainService svc = ApplicationClass.getMainService();
        if (svc == null) return;
        // updateUi calls this every 100 ms while connected, and this check keeps the battery scan
        // from being restarted each time.
        if (svc.isBatteryScanning()) return;

        svc.startBatteryScan();
    }

    private void stopBatteryScanIfActive() {
        MainService svc = ApplicationClass.getMainService();
        if (svc == null) {
            return;
        }

        // The battery scan is stopped only when it is active, so this is safe to call from onPause
        // and from every disconnected refresh.
        if (svc.isBatteryScanning()) {
            svc.stopBatteryScan();
        }
    }

    private void setUpListeners() {
        // Each permission card only starts the request; the result comes back through
        // onRequestPermissionsResult or on return to onResume, where updateUi redraws the check
        // marks.
        locationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestLocationPermission(MainActivity.this);
            }
        });

        notificationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestNotificationListenerPermission(MainActivity.this);
            }
        });

        drawOverCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestOverlayPermission(MainActivity.this);
            }
        });

        // Tapping the row toggles the checkbox, which fires the change listener below, so the row
        // and the checkbox share one save path.
        notificationWidgetOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationWidgetCheckbox.toggle();
            }
        });

        // setChecked calls from updateOptionVisibility also land here when the state changes, so a
        // resume can save the setting and show or dismiss the popup.
        notificationWidgetCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setNotificationWidget(isChecked);

                MainService svc = ApplicationClass.getMainService();
                if (svc == null) return;

                if (isChecked) {
                    svc.showNamePopup();
                } else {
                    svc.dismissNamePopup();
                }
            }
        });

        officialVersionInfo.setOnClickListener(openInfoListener);

        // The stored setting is written right after the toggle, so it always matches the checkbox.
        findViewById(R.id.layout_3gen_image_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gen3ImageCheckbox.toggle();
                AppUtils.setGenImage(gen3ImageCheckbox.isChecked());

                // Keeps the two image options exclusive: with pro checked, a tap that checks this
                // box unchecks pro and saves false for it.
                if (gen3ImageCheckbox.isChecked() && proImageCheckbox.isChecked()) {
                    proImageCheckbox.setChecked(false);
                    AppUtils.setProImage(proImageCheckbox.isChecked());
                }
            }
        });

        findViewById(R.id.layout_pro_image_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proImageCheckbox.toggle();
                AppUtils.setProImage(proImageCheckbox.isChecked());

                // Mirror of the rule above: checking pro while the third-generation image is
                // checked clears and saves that one.
                if (gen3ImageCheckbox.isChecked() && proImageCheckbox.isChecked()) {
                    gen3ImageCheckbox.setChecked(false);
                    AppUtils.setGenImage(gen3ImageCheckbox.isChecked());
                }
            }
        });

        findViewById(R.id.layout_dark_theme_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simple path: type 1 when turning on and 0 when turning off, written before the
                // toggle because the check reads the old state.
                if (ApplicationClass.DEBUG || !AppUtils.isNougatOrLater()) {
                    if (!darkThemeCheckbox.isChecked()) {
                        AppUtils.setDarkThemeType(1);
                    } else {
                        AppUtils.setDarkThemeType(0);
                    }
                    darkThemeCheckbox.toggle();
                } else {
                    if (!darkThemeCheckbox.isChecked()) {
                        // On Nougat and later outside DEBUG, turning on asks which surfaces get
                        // the dark theme; turning off needs no dialog.
                        String[] items = {getString(R.string.popup_only)
                                , getString(R.string.widget_only)
                                , getString(R.string.both_popup_and_widget)};

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.dark_theme);
                        // Item 0 starts selected; with no click listener the list only tracks the
                        // choice, and it is read when OK is pressed.
                        builder.setSingleChoiceItems(items, 0, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog alert = (AlertDialog) dialog;

                                int theme;
                                if (alert.getListView() != null) {
                                    // List positions map to stored types 1, 2 and 3, so 0 stays
                                    // "off"; any other position, or a missing list view, falls
                                    // back to 1.
                                    switch (alert.getListView().getCheckedItemPosition()) {
                                        default:
                                        case 0:
                                            theme = 1;
                                            break;
                                        case 1:
                                            theme = 2;
                                            break;
                                        case 2:
                                            theme = 3;
                                            break;
                                    }
                                } else {
                                    theme = 1;
                                }

                                AppUtils.setDarkThemeType(theme);

                                // The checkbox toggles only after OK, so closing the dialog any
                                // other way leaves both checkbox and stored type unchanged.
                                darkThemeCheckbox.toggle();
                                dialog.dismiss();
                            }
                        });

                        Dialog d = builder.create();
                        // Touching outside cannot close the dialog; the back key still can, with
                        // the no-change result above.
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    } else {
                        AppUtils.setDarkThemeType(0);
                        darkThemeCheckbox.toggle();
                    }
                }
            }
        });
        // Any checked change, including setChecked from updateOptionVisibility, sends the widget a
        // refresh with null battery levels.
        darkThemeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WidgetNotifier.sendBatteryState(null);
            }
        });

        findViewById(R.id.layout_wearing_detection_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off needs no confirmation; turning on first shows the two-part
                // explanation, and only OK toggles the box.
                if (wearingDetectionCheckbox.isChecked()) {
                    wearingDetectionCheckbox.toggle();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.wearing_detection);
                    builder.setMessage(getString(R.string.wearing_detection_description_1) + "\n\n" + getString(R.string.wearing_detection_description_2));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wearingDetectionCheckbox.toggle();
                            dialog.dismiss();
                        }
                    });

                    Dialog d = builder.create();
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            }
        });

        // Saves the setting, then turns the wear scan on through refreshDeviceState or stops it;
        // with no service it returns before updateUi, so the gear fade waits for the next refresh.
        wearingDetectionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setWearingDetection(isChecked);

                MainService svc = ApplicationClass.getMainService();

                if (isChecked) {
                    if (svc == null) return;
                    ApplicationClass.getMainService().refreshDeviceState();

                } else {
                    if (svc == null) return;
                    ApplicationClass.getMainService().stopWearScanner();

                }
                updateUi();
            }
        });

        // With both permissions the tap toggles and saves at once; otherwise it only requests
        // them, and request code 2 repeats the same toggle when both are granted.
        readCallerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasPhoneAndContactsPermission()) {
                    readCallerCheckbox.toggle();
                    AppUtils.setReadCaller(readCallerCheckbox.isChecked());

                    if (ApplicationClass.getMainService() != null) {
                        ApplicationClass.getMainService().updateCallAnnouncer(readCallerCheckbox.isChecked());
                    }
                } else {
                    AppUtils.requestPhoneAndContactsPermission(MainActivity.this);
                }
            }
        });

        // The tap reads the checkbox to choose start or stop but does not change it; updateUi
        // later sets it from MainService.isMicActive().
        micListenOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasRecordAudioPermission()) {
                    // With no service the tap returns before updateUi, so nothing on screen
                    // changes.
                    if (micListenCheckbox.isChecked()) {
                        if (ApplicationClass.getMainService() == null) return;
                        ApplicationClass.getMainService().stopMicListener();
                    } else {
                        if (ApplicationClass.getMainService() == null) return;
                        ApplicationClass.getMainService().startMicListener();
                    }
                    updateUi();
                } else {
                    AppUtils.requestMicrophonePermission(MainActivity.this);
                }
            }
        });

        officialVersionInfoReadCaller.setOnClickListener(openInfoListener);
        officialVersionInfoMicListen.setOnClickListener(openInfoListener);

        // The seek bar starts at zero while the gain starts at 20.
        micGainSeekBar.setProgress(AppUtils.getMicGain() - 20);
        // The listener is attached after the setProgress call above, so restoring the saved value
        // at startup does not write it back or call setMicLevel.
        micGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to gain by adding 20, the reverse of the offset used when
                // restoring; for example progress 15 stores and applies gain 35.
                int gain = progress + 20;

                AppUtils.setMicGain(gain);
                MainService.setMicLevel(gain);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The image state is set from the saved setting before the listener, and each tap flips
        // the image, the stored value and the service's mic listener together.
        voiceFocusImage.setChecked(AppUtils.isVoiceFocusEnabled());
        voiceFocusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !voiceFocusImage.isChecked();
                voiceFocusImage.setChecked(checked);
                AppUtils.setVoiceFocus(checked);

                if (ApplicationClass.getMainService() == null) return;
                // With no service, the image and the stored setting still change, but the mic
                // listener is not toggled.
                ApplicationClass.getMainService().toggleMicListener();
            }
        });
    }

    private void setUpToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setLogo(R.drawable.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The action bar title is padded with two spaces on each side; with no action bar the
            // whole block is skipped.
            getSupportActionBar().setTitle("  " + getString(R.string.app_name) + "  ");
        }
    }

    /**
     * Runs on every resume, before updateUi, to set option enablement, labels and checkbox states
     * from stored settings and build flags.
     */
    private void updateOptionVisibility() {
        // The second explanation is hidden below Android Q and otherwise left as in the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            expl2View.setVisibility(View.GONE);
        }

        optionsLabel.setText(getString(R.string.options) + " :");

        // In DEBUG the widget option is disabled, labelled as an official-version feature, and
        // both the stored setting and the checkbox are forced off.
        if (ApplicationClass.DEBUG) {
            AppUtils.setViewEnabledRecursive(notificationWidgetOption, false);
            officialVersionInfo.setVisibility(View.VISIBLE);
            notificationWidgetLabel.setText(getString(R.string.notification_widget) + " (" + getString(R.string.official_version).toLowerCase() + ")");

            AppUtils.setNotificationWidget(false);
            notificationWidgetCheckbox.setChecked(false);
        } else {
            AppUtils.setViewEnabledRecursive(notificationWidgetOption, true);
            officialVersionInfo.setVisibility(View.INVISIBLE);
            notificationWidgetLabel.setText(getString(R.string.notification_widget));

            notificationWidgetCheckbox.setChecked(AppUtils.isNotificationWidgetEnabled());
        }

        gen3ImageCheckbox.setChecked(AppUtils.isGenImage());
        proImageCheckbox.setChecked(AppUtils.isProImage());
        darkThemeCheckbox.setChecked(AppUtils.isDarkThemeEnabled());
        wearingDetectionCheckbox.setChecked(AppUtils.isWearingDetectionEnabled());
        wearingDetectionLabel.setText(getString(R.string.wearing_detection) + " (" + getString(R.string.first_gen_only) + ")");

        // Same DEBUG pattern for the read-caller option; outside DEBUG it is enabled only on
        // devices with telephony.
        if (ApplicationClass.DEBUG) {
            AppUtils.setViewEnabledRecursive(readCallerOption, false);
            officialVersionInfoReadCaller.setVisibility(View.VISIBLE);
            readCallerLabel.setText(getString(R.string.read_caller) + " (" + getString(R.string.official_version).toLowerCase() + ")");

            readCallerCheckbox.setChecked(false);
        } else {
            AppUtils.setViewEnabledRecursive(readCallerOption, AppUtils.hasTelephony());
            officialVersionInfoReadCaller.setVisibility(View.INVISIBLE);

            readCallerCheckbox.setChecked(AppUtils.isReadCallerEnabled());
        }

        // Runs after the branch above, so on Android P and later the read-caller option is always
        // disabled and its container removed, whatever the branch set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AppUtils.setViewEnabledRecursive(readCallerOption, false);

            readCallerOptionVisible.setVisibility(View.GONE);
        }

        // Both mic rows start disabled here; only updateUi turns them back on, outside DEBUG, with
        // a microphone and a service.
        AppUtils.setViewEnabledRecursive(micListenOption, false);
        AppUtils.setViewEnabledRecursive(micListenDetail, false);

        if (ApplicationClass.DEBUG) {
            officialVersionInfoMicListen.setVisibility(View.VISIBLE);
            micListenLabel.setText(getString(R.string.mic_listen) + " (" + getString(R.string.official_version).toLowerCase() + ")");
        } else {
            officialVersionInfoMicListen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancel just closes the dialog; OK closes it and hands off to AppUtils.openPlayStore.
     */
    private void showOfficialInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.would_see_official_info);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AppUtils.openPlayStore(MainActivity.this);
            }
        });

        builder.create().show();
    }

    /**
     * Shown at most once per process because the flag lives in ApplicationClass; never in DEBUG,
     * and only when the free version is installed.
     */
    private void showFreeVersionDialog() {
        if (!ApplicationClass.DEBUG && !ApplicationClass.freeVersionDialogShown && AppUtils.isFreeVersionInstalled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.free_version_exist);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Opens the system app-details page for the free package, where the user can
                    // manage that app.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:kr.pe.designerj.airbudspopup.free")));
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

            // The flag is set as soon as the dialog is shown, whichever button is pressed later.
            ApplicationClass.freeVersionDialogShown = true;
        }
    }

    /**
     * Redraws the permission checks and the status card, then syncs the wear scanner and the mic
     * rows; it may post itself again, so repeated calls must not stack refreshes.
     */
    private void updateUi() {
        AppUtils.log("");
        boolean locationGranted = AppUtils.hasBackgroundLocationPermission();
        boolean drawOverGranted = AppUtils.canDrawOverlays();
        boolean notificationGranted = AppUtils.isNotificationListenerEnabled();

        // INVISIBLE rather than GONE keeps each card's layout fixed when a check mark appears or
        // disappears.
        locationCheck.setVisibility(locationGranted ? View.VISIBLE : View.INVISIBLE);
        drawOverCheck.setVisibility(drawOverGranted ? View.VISIBLE : View.INVISIBLE);
        notificationCheck.setVisibility(notificationGranted ? View.VISIBLE : View.INVISIBLE);

        // In DEBUG with the Pro version installed, the card stays enabled but grey and opens app
        // settings. syncWearScanner stops the wear scanner in this state.
        if (ApplicationClass.DEBUG && AppUtils.isProVersionInstalled()) {
            mainCard.setEnabled(true);
            mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
            mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openAppSettings(MainActivity.this);
                }
            });
            titleText.setText(R.string.deactivated);
            descriptionSwitcher.setText(R.string.official_version_exist);
        } else if (locationGranted && drawOverGranted && notificationGranted) {
            mainCard.setEnabled(true);
            mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));

            mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ApplicationClass.getMainService() != null)
                        ApplicationClass.getMainService().showBatteryPopup();
                }
            });

            titleText.setText(R.string.activated);

            // With no service or no known device name, the battery scan is stopped and no refresh
            // chain is scheduled.
            if (ApplicationClass.getMainService() == null || ApplicationClass.getMainService().getAirBudsName() == null) {
                stopBatteryScanIfActive();
                descriptionSwitcher.setText(R.string.check_availability);
            } else {
                ensureBatteryScan();

                // The same snapshot feeds both the status text and the widget, so the two show the
                // same levels on each refresh.
                BatteryLevels batteryLevels = SampleHistory.snapshot();
                String description = PopupNotifier.buildStatusTextWithSigns(batteryLevels, true);

                descriptionSwitcher.setText("(" + description + ")");

                WidgetNotifier.sendBatteryState(batteryLevels);

                // Keep refreshing the status text while a device is connected.
                handler.removeCallbacksAndMessages(null);
                // Because pending messages are cleared first, at most one refresh is queued; the
                // chain ends when a later call takes another branch, or when onPause clears the
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateUi();
                    }
                }, 100L);
            }
        } else {
            // The card is disabled and its listener removed, so taps do nothing until the
            // permissions are granted.
            mainCard.setEnabled(false);
            mainCard.setCardBackgroundColor(getResources().getColor(R.color.colorGray));

            mainCard.setOnClickListener(null);

            titleText.setText(R.string.deactivated);
            descriptionSwitcher.setText(R.string.to_use_this_app);
        }

        // Runs on every branch, so the wear scanner follows the current conditions even when the
        // card is grey.
        syncWearScanner();

        // The gear is visible only while the wear scanner runs.
        if (ApplicationClass.getMainService() != null)
            fadeImage(gearImage, ApplicationClass.getMainService().isWearScanning());

        // Outside DEBUG, the mic rows are enabled only when a device name is known, and the detail
        // row only while the mic listener is active.
        if (!ApplicationClass.DEBUG && AppUtils.hasMicrophone() && ApplicationClass.getMainService() != null) {
            boolean micListenEnabled = ApplicationClass.getMainService().getAirBudsName() != null;
            boolean micListenActive = MainService.isMicActive();

            AppUtils.setViewEnabledRecursive(micListenOption, micListenEnabled);
            micListenCheckbox.setChecked(micListenActive);

            fadeImage(gearMicListenImage, micListenActive);
            AppUtils.setViewEnabledRecursive(micListenDetail, micListenActive);
        }
    }

    // Polls until the service is available, then refreshes everything once.
    private void waitForService() {
        // Each try posts a fresh Handler; the chain stops only when the activity is destroyed or
        // the service appears, and pausing does not stop it.
        AppUtils.log("" + ApplicationClass.getMainService());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;

                if (ApplicationClass.getMainService() == null) {
                    waitForService();
                } else {
                    refreshAll();
                }
            }
        }, retryDelay);
        // Set after the post, so the first call still uses the delay it saw, and every later retry
        // waits 50 ms.
        retryDelay = 50L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHook.Mod(this);
        super.onCreate(savedInstanceState);

        AppUtils.log("");

        setUpToolbar();
        setContentView(R.layout.activity_main);

        // bindViews must run before setUpListeners, which reads the view fields it sets.
        bindViews();
        setUpListeners();

        showFreeVersionDialog();

        PlaceholderHooks.onViewAttached(getWindow().getDecorView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears both histories; every menu item, including this one, returns true, marking the
        // event as handled.
        if (item.getItemId() == R.id.menu_clear_scan_log) {
            SampleHistory.clear();
            BatteryHistory.clear();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The gear animators are paused, not cancelled, so onResume can continue them from their
        // current angle.
        resumed = false;
        gearAnimator.pause();
        gearMicListenAnimator.pause();

        // 상태 브로드캐스트 리시버를 해제한다.
        unregisterStateReceiver();

        // Leaving the screen stops the battery scan if one was started while it was visible.
        stopBatteryScanIfActive();

        // 예약된 UI 갱신을 취소한다.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 2 repeat the mic and read-caller click actions once granted; codes 0 and 3
        // matter only from Android Q on, so earlier versions return at once.
        switch (requestCode) {
            case 0:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

                // An empty result array, as when the request is interrupted, counts as a denial
                // here; the dialog appears only if background location is still missing.
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!AppUtils.hasBackgroundLocationPermission()) {
                        AppUtils.showLocationDialog(this, null);
                    }
                } else {
                    // After a grant, requestLocationPermission is called again, so AppUtils can
                    // ask for any location permission still missing.
                    AppUtils.requestLocationPermission(this);
                }
                break;
            case 1:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ApplicationClass.getMainService() == null) return;
                    ApplicationClass.getMainService().startMicListener();
                    updateUi();
                }
                break;
            case 2:
                // Both the first and second results must be granted; with fewer than two results
                // nothing changes.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    readCallerCheckbox.toggle();
                    AppUtils.setReadCaller(readCallerCheckbox.isChecked());

                    if (ApplicationClass.getMainService() != null) {
                        ApplicationClass.getMainService().updateCallAnnouncer(readCallerCheckbox.isChecked());
                    }
                }
                break;
            case 3:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

                // Unlike case 0, an empty result array does nothing here; only an explicit denial
                // shows the location dialog.
                if (grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLocationDialog(this, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.log("");

        // Set before the broadcast receiver and the refreshes are started, so isInForeground
        // already reports true while updateUi runs.
        resumed = true;

        // 상태 변경을 받기 위해 리시버를 등록한다.
        registerStateReceiver();

        // 애니메이션을 재개해 기어 상태를 시각화한다.
        gearAnimator.resume();
        gearMicListenAnimator.resume();

        // Must run before updateUi, which can re-enable the mic rows this call has just disabled.
        updateOptionVisibility();
        updateUi();

        // updateUi may already have run without a service; this poll calls refreshAll once the
        // service is available.
        waitForService();
    }
}
