/*
 * Notification listener service that only logs its creation and destruction and handles no
 * notification callbacks itself.
 */
package kr.pe.designerj.airbudspopup;

import android.service.notification.NotificationListenerService;

import kr.pe.designerj.airbudspopup.util.AppUtils;

public class MainNotificationService extends NotificationListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.log("");
    }
}
