/*
 * Shows a temporary notification, id 1, with the device title from BasePopup and the battery
 * status, and removes it again. showNotification sets the shared showing flag and registers the
 * receiver for the notification's click and delete broadcasts. It also starts the main service's
 * battery scan, refreshes the notification every 100 ms on the main-looper handler, and posts a
 * hide after 60 s. hideNotification reverses these steps, and a click or swipe-away reaches it
 * through the receiver. WidgetNotifier reuses buildStatusText to format the same status.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.MainActivity;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.util.AppUtils;

public class PopupNotifier extends BasePopup {

    private final Handler handler;

    /**
     * Last text posted; updateNotification skips notify while the text stays the same, and
     * hideNotification resets it.
     */
    private String lastText = "";

    private final NotificationManager notificationManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.log(intent.getAction());
            // A switch on a null string would throw NullPointerException, so an intent without an
            // action is ignored.
            if (intent.getAction() == null) {
                return;
            }
            switch(intent.getAction()) {
            case "com.example.airbudspopup.AIRBUDS_NOTIFICATION_CLICKED":
                Intent activityIntent = new Intent(getContext(), MainActivity.class);
                // NEW_TASK lets the activity start from a context that is not itself an activity.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(activityIntent);
                // fall through: a click also hides the notification
            case "com.example.airbudspopup.AIRBUDS_NOTIFICATION_DELETED":
                hideNotification();
                break;
            default:
                break;
            }
        }
    };

    public PopupNotifier(Context context) {
        super(context);
        // Bound to the main looper, so the refresh and timeout runnables run on the main thread
        // whatever thread builds this object.
        handler = new Handler(getContext().getMainLooper());
        notificationManager =
                (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is registered by each showNotification; hideNotification unregisters it.
    }

    public static String buildStatusText(BatteryLevels levels) {
        return buildStatusTextWithSigns(levels, false);
    }

    /**
     * Builds the status line. A level of -1 marks a missing value, and that part is skipped. Left
     * 80, case 75, right 40 gives "L 80% / 75% / 40% R". With includeSigns, a "+" follows each
     * charging level. No levels at all gives " ... ".
     */
    public static String buildStatusTextWithSigns(BatteryLevels levels, boolean includeSigns) {
        String result;
        if (levels.hasNoLevels()) {
            result = " ... ";
        } else {
            result = "";
            if (levels.leftBattery != -1) {
                result += String.format(Locale.US, "L %d%%", levels.leftBattery);
                if (includeSigns && levels.isLeftCharging()) {
                    result += "+";
                }
            }
            if (levels.caseBattery != -1) {
                // A separator is added only after an earlier part, so a missing left level with
                // case 75 and right 40 gives "75% / 40% R".
                if (result.length() > 0) {
                    result += " / ";
                }
                result += String.format(Locale.US, "%d%%", levels.caseBattery);
                if (includeSigns && levels.isCaseCharging()) {
                    result += "+";
                }
            }
            if (levels.rightBattery != -1) {
                if (result.length() > 0) {
                    result += " / ";
                }
                result += String.format(Locale.US, "%d%%", levels.rightBattery);
                if (includeSigns && levels.isRightCharging()) {
                    result += "+";
                }
                result += " R";
            }
        }
        return result;
    }

    private void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.airbudspopup.AIRBUDS_NOTIFICATION_CLICKED");
        intentFilter.addAction("com.example.airbudspopup.AIRBUDS_NOTIFICATION_DELETED");
        getContext().registerReceiver(receiver, intentFilter);
    }

    private void updateNotification() {
        BatteryLevels levels = SampleHistory.snapshot();
        String text = buildStatusText(levels);
        // The refresh loop calls this every 100 ms; equal text returns before a notification is
        // built or posted.
        if (text.equals(lastText))
            return;
        lastText = text;
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getContext(),
                        "notification_channel_popup");
        builder.setContentTitle(BasePopup.getDeviceTitle());
        builder.setContentText(text);
        // From Nougat on, the large icon switches to the warning variant when a battery is low;
        // older versions get a gray accent color instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(),
                    levels.hasLowBattery() ? R.drawable.ic_notification_large_warning
                            : R.drawable.ic_notification_large));
        } else {
            builder.setColor(ContextCompat.getColor(getContext(), R.color.colorGray));
        }
        builder.setSmallIcon(levels.hasLowBattery()
                ? R.drawable.ic_notification_small_warning
                : R.drawable.ic_notification_small);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        // Both intents are broadcasts to the receiver above. They share request code 0 but differ
        // in action, so they are separate PendingIntents, and FLAG_ONE_SHOT lets each be sent
        // once.
        builder.setDeleteIntent(PendingIntent.getBroadcast(getContext(),
                0,
                new Intent("com.example.airbudspopup.AIRBUDS_NOTIFICATION_DELETED"),
                PendingIntent.FLAG_ONE_SHOT));
        builder.setContentIntent(PendingIntent.getBroadcast(getContext(),
                0,
                new Intent("com.example.airbudspopup.AIRBUDS_NOTIFICATION_CLICKED"),
                PendingIntent.FLAG_ONE_SHOT));
        if (notificationManager != null) {
            notificationManager.notify(1, builder.build());
        }
        // Also passes the levels on to the main service through WidgetNotifier.sendBatteryState.
        WidgetNotifier.sendBatteryState(levels);
    }

    public void hideNotification() {
        AppUtils.log("mShowing=" + showing);
        if (!isShowing())
            return;
        // With the flag cleared first, any refresh that still runs sees isShowing false and
        // neither updates nor reposts.
        showing = false;
        if (ApplicationClass.getMainService() != null) {
            ApplicationClass.getMainService().stopBatteryScan();
        }
        // Removes both the 100 ms refresh and the 60 s timeout.
        handler.removeCallbacksAndMessages(null);
        if (notificationManager != null)
            notificationManager.cancel(1);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is caught and logged.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AppUtils.log(e.toString());
        }
        lastText = "";
    }

    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // Reposts itself every 100 ms for as long as the popup is showing.
            if (isShowing()) {
                updateNotification();
                handler.postDelayed(refreshRunnable, 100);
            }
        }
    };

    public void refreshNotification() {
        if (!isShowing())
            return;
        // Posts one update to the main-looper handler, checking isShowing again when it runs,
        // since a hide may come in between.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isShowing())
                    updateNotification();
            }
        });
    }

    public void showNotification() {
        AppUtils.log("mShowing=" + showing);
        if (isShowing())
            return;
        // Must be set before refreshRunnable.run, which does nothing unless isShowing is true;
        // that first update runs at once on the calling thread.
        showing = true;
        registerReceiver();
        if (ApplicationClass.getMainService() != null) {
            ApplicationClass.getMainService().startBatteryScan();
        }
        refreshRunnable.run();
        // Hides the notification after 60 s unless hideNotification has already removed this
        // runnable from the handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideNotification();
            }
        }, 60000);
    }
}
