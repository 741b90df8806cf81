/*
 * Posts and cancels one notification under the fixed id 3, so cancelNotification removes what
 * showNotification posted, and posting again replaces it in place. The builder is tied to the
 * channel id NOTIFICATION_CHANNEL_MIC_LISTEN. Tapping opens MainActivity, and dismissing it sends
 * the ACTION_NOTIFICATION_DELETED broadcast.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import kr.pe.designerj.airbudspopup.MainActivity;
import kr.pe.designerj.airbudspopup.R;

public class NotificationHelper {
    public static final int NOTIFICATION_ID_MICROPHONE_LISTEN = 3;
    private static final String NOTIFICATION_CHANNEL_MIC_LISTEN = "notification_channel_mic_listen";
    private static final String ACTION_NOTIFICATION_DELETED =
            "kr.pe.designerj.airbudspopup.MIC_LISTEN_NOTIFICATION_DELETED";

    /**
     * Does nothing if the notification service is unavailable.
     */
    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID_MICROPHONE_LISTEN);
        }
    }

    public static void showNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_MIC_LISTEN);
        // From Android N a large icon is set. Older versions get the accent colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notification_mic_listen_large));
        } else {
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
        // setOnlyAlertOnce keeps a re-post with the same id from alerting again, and
        // setAutoCancel(false) keeps the notification after it is tapped. FLAG_ONE_SHOT lets the
        // delete intent fire once, and FLAG_CANCEL_CURRENT replaces any earlier content intent
        // with this one.
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_mic_listen)
                .setContentTitle(context.getString(R.string.mic_listen))
                .setContentText(context.getString(R.string.listening))
                .setLights(ContextCompat.getColor(context, R.color.colorAccent), 500, 2000)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_NOTIFICATION_DELETED), PendingIntent.FLAG_ONE_SHOT))
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT));

        // If the notification service is unavailable, nothing is posted and no error is raised.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID_MICROPHONE_LISTEN, notificationBuilder.build());
        }
    }
}
