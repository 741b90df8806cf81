/*
 * Runs briefly as a foreground service in order to start MainService. onCreate builds an empty
 * notification on the widget channel, enters the foreground and starts MainService. onHandleIntent
 * only logs, so the IntentService stops once the intent is handled, and onDestroy removes the
 * notification.
 */
package kr.pe.designerj.airbudspopup;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import kr.pe.designerj.airbudspopup.util.AppUtils;

public class InstantFgService extends IntentService {

    public InstantFgService() {
        super("instant_fg_service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log("");

        final Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, "notification_channel_widget");
            notification = builder.build();
        } else {
            notification = new Notification();
        }
        startForeground(1000, notification);

        try {
            startService(new Intent(this, MainService.class));
        } catch (IllegalStateException ignored) {
            AppUtils.log("IllegalStateException");
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.log("");
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppUtils.log("");
    }
}
