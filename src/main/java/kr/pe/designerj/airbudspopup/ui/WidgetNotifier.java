/*
 * Keeps an ongoing status notification with the device name and battery text, and drives a
 * repeating background battery scan. startScanning sets the scanning flag and runs scanRunnable.
 * That runnable starts the service's scan, queues its stop, and opens a 30 s window in which
 * refreshRunnable rebuilds the notification every 100 ms. Each rebuild also reschedules
 * scanRunnable, so the cycle repeats until stopScanning clears the flag and all three handlers.
 * Separate handlers for scans, refreshes and requestUpdate posts let each be cleared without
 * touching the others.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.MainActivity;
import kr.pe.designerj.airbudspopup.MainService;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/**
 * Widget notification (id 2) kept while scanning. Each scan runs the battery scan for 30 s and
 * refreshes the widget every 100 ms during that window. The next scan is then scheduled 5 or 10
 * minutes out.
 */
public class WidgetNotifier {

    private final Context context;

    private final NotificationManager notificationManager;

    /**
     * The three last* fields hold what was last posted; a rebuild that matches all three returns
     * before notify.
     */
    private String lastBatteryText = "";

    private String lastDeviceName = "";

    private String lastModeText = "";

    /**
     * Wall-clock time in ms after which refreshRunnable stops reposting itself.
     */
    private long refreshEndTime;

    /**
     * The scan, refresh and requestUpdate runnables check this before doing anything.
     */
    private boolean scanning = false;

    private final Handler handler;

    private final Handler scanHandler;

    private final Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            AppUtils.log("Start background scanning...");
            // Drops any queued scan, since startScanning runs this directly while a delayed one
            // may still be pending.
            scanHandler.removeCallbacksAndMessages(null);
            if (!scanning)
                return;
            final MainService service = ApplicationClass.getMainService();
            // Without a service no scan is started, but the refresh window still opens.
            if (service != null) {
                service.startBatteryScan();
                // This stop runs on its own Handler, so stopScanning does not remove it; it
                // still fires 30 s later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AppUtils.log("Stop background scanning.");
                        service.stopBatteryScan();
                    }
                }, 30000);
            }
            beginScanLoop();
        }
    };

    private final Handler refreshHandler;

    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // Cleared before reposting, so at most one refresh stays pending even when
            // beginScanLoop runs this while an earlier loop is active.
            refreshHandler.removeCallbacksAndMessages(null);
            // With the 30 s window this gives about 300 rebuild attempts per scan; unchanged
            // content returns before notify.
            if (scanning && System.currentTimeMillis() < refreshEndTime) {
                refreshWidget();
                refreshHandler.postDelayed(refreshRunnable, 100);
            }
        }
    };

    /**
     * Static, so the notification can be removed through the application context without an
     * instance.
     */
    public static void cancelNotification() {
        NotificationManager nm = (NotificationManager)
                ApplicationClass.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(2);
    }

    public static void sendBatteryState(BatteryLevels levels) {
        if (ApplicationClass.getMainService() != null)
            ApplicationClass.getMainService().updateStatus(levels);
    }

    public WidgetNotifier(Context context) {
        this.context = context;
        // The no-argument Handler constructor binds to the calling thread's looper, so this object
        // has to be built on a thread that has one.
        this.handler = new Handler();
        this.refreshHandler = new Handler();
        this.scanHandler = new Handler();
        this.notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void beginScanLoop() {
        AppUtils.log("");
        // The 30 s window matches the delay before the battery scan is stopped.
        refreshEndTime = System.currentTimeMillis() + 30000;
        refreshRunnable.run();
    }

    private void refreshWidget() {
        updateWidgetNotification(null);
    }

    private void scheduleScan(long delay) {
        // Replaces any pending scan. Because every rebuild calls this, the next scan counts from
        // the last rebuild, near the end of the 30 s window, or from the latest requestUpdate.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(scanRunnable, delay);
    }

    private void updateWidgetNotification(BatteryLevels levels) {
        AppUtils.log("");
        if (levels == null) {
            levels = SampleHistory.snapshot();
        }
        // Scan again sooner while a battery is low
        long delay;
        // Only the left and right levels are consulted. Left 30 gives 5 min, and left 50 with right
        // 20 gives 5 min. Both above 35 or unknown gives 10 min.
        if (levels.leftBattery == -1 || levels.leftBattery > 35) {
            if (levels.rightBattery == -1 || levels.rightBattery > 35) {
                delay = 600000;
            } else {
                delay = 300000;
            }
        } else {
            delay = 300000;
        }
        // Scheduled before the service and name checks, so the cycle continues even when no
        // notification is posted.
        scheduleScan(delay);
        MainService mainService = ApplicationClass.getMainService();
        if (mainService == null)
            return;
        String name = mainService.getAirBudsName();
        if (name == null) {
            // With no device name, the notification is not posted and the service's name popup is
            // dismissed instead.
            mainService.dismissNamePopup();
            return;
        }
        String text = PopupNotifier.buildStatusText(levels);
        int type = AppUtils.getDarkThemeType();
        String mode;
        // Dark theme types 2 and 3 force the dark layout, and any other type follows isDarkMode;
        // for example, type 1 with dark mode off gives default.
        if (type != 2 && type != 3 && !AppUtils.isDarkMode()) {
            mode = "default";
        } else {
            mode = "dark";
        }
        if (text.equals(lastBatteryText) && name.equals(lastDeviceName) &&
                mode.equals(lastModeText))
            return;
        lastBatteryText = text;
        lastDeviceName = name;
        lastModeText = mode;
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notification_channel_widget");
        if (AppUtils.isNougatOrLater()) {
            // From Nougat on, a custom RemoteViews layout matching the mode is used; earlier
            // versions use the plain title and text.
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    "dark".equals(mode)
                            ? R.layout.layout_notification_widget_dark
                            : R.layout.layout_notification_widget);
            views.setTextViewText(R.id.text_name, name);
            views.setTextViewText(R.id.text_battery, text);
            views.setImageViewResource(R.id.image_icon, levels.hasLowBattery()
                    ? R.drawable.ic_notification_widget_warning
                    : R.drawable.ic_notification_widget);
            builder.setContent(views);
        } else {
            builder.setContentTitle(name);
            builder.setContentText(text);
            builder.setColor(ContextCompat.getColor(context, R.color.colorGray));
        }
        builder.setSmallIcon(levels.hasLowBattery()
                ? R.drawable.ic_notification_small_warning
                : R.drawable.ic_notification_small);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Ongoing and not auto-cancelled, so the notification stays until cancel(2) runs in
        // stopScanning or cancelNotification.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        if (notificationManager != null) {
            notificationManager.notify(2, builder.build());
        }
    }

    public void stopScanning() {
        AppUtils.log("");
        scanning = false;
        // Emptying all three handlers drops the queued scan, the refresh loop and any pending
        // requestUpdate.
        scanHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (notificationManager != null)
            notificationManager.cancel(2);
        // Cleared so the next start posts the widget even if nothing has changed.
        lastBatteryText = "";
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        AppUtils.log("");
        scanning = true;
        // Runs the first scan at once on the calling thread rather than through scanHandler.
        scanRunnable.run();
    }

    public void requestUpdate(final BatteryLevels levels) {
        // Drops an earlier request that has not run yet, so only the latest levels are applied.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!scanning)
                    return;
                // Null levels fall back to a fresh SampleHistory snapshot inside
                // updateWidgetNotification.
                updateWidgetNotification(levels);
            }
        });
    }
}
