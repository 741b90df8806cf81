/*
 * Covers two startup paths. When startService is refused, as it is for a background app,
 * AppUtils.startMainService falls back to InstantFgService; on create, that service posts a
 * foreground notification on the widget channel and then starts MainService. The manifest exposes
 * one notification listener, MainNotificationService, guarded by the bind permission, and AppUtils
 * reports it enabled only once the secure setting names it.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Jobs 15 and 16: the background start through InstantFgService, and notification access. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {

    @Test
    public void refusedStartGoesThroughAForegroundService() {
        // Drops the starts recorded during app startup, so the next started service is the one
        // made by this call.
        shadowOf(app()).clearStartedServices();
        // Only startService is overridden to throw. The fallback start is then recorded on the
        // application, which shows it is not made through startService.
        AppUtils.startMainService(new ContextWrapper(app()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        });
        final Intent foreground = shadowOf(app()).getNextStartedService();
        assertEquals(InstantFgService.class.getName(), foreground.getComponent().getClassName());

        // create() runs onCreate with the fallback intent. The foreground notification and the
        // MainService start are both observed right after it.
        final ServiceController<InstantFgService> controller =
                Robolectric.buildService(InstantFgService.class, foreground).create();
        final Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("notification_channel_widget", notification.getChannelId());
        assertEquals(MainService.class.getName(),
                shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationAccessCanBeGrantedToMainNotificationService() {
        final List<ResolveInfo> listeners = app().getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app().getPackageName()), 0);
        // Exactly one listener must resolve for this package; a second declaration would break the
        // count.
        assertEquals(1, listeners.size());
        assertEquals(MainNotificationService.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listeners.get(0).serviceInfo.permission);
        // No grants have been made yet in this test, so the secure setting does not list the
        // listener.
        assertFalse(AppUtils.isNotificationListenerEnabled());

        // grantAll writes the package/class component into the enabled_notification_listeners
        // setting. That write alone flips the check.
        grantAll();
        assertTrue(AppUtils.isNotificationListenerEnabled());
    }
}
