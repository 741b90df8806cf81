/*
 * With the keyguard in restricted input mode and the widget notification off, a connection plus
 * one heard advertisement makes the app post notification 1 and add no overlay. The tests read its
 * title, text and small icon, fire its delete and content PendingIntents, and check that the
 * notification is removed on delete, after 60 s, and on tap. A tap also starts MainActivity.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.ui.PopupNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 10: connected while the screen is locked and the widget is off, notification 1 shows the levels. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        AppUtils.setNotificationWidget(false);
        // The shadow keyguard reports restricted input mode, which these tests use as the locked
        // screen.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        buds = device("AA:BB:CC:DD:EE:01", "Jane's AirPods");
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        // Lets the work posted after the advertisement run before any test looks for the
        // notification.
        pass(200);
    }

    @Test
    public void showsTheStatusAndHidesOnDeleteOrAfterAMinute() throws Exception {
        assertTrue(overlays().isEmpty());
        final Notification notification = notification(1);
        assertEquals("Jane's AirPods", shadowOf(notification).getContentTitle().toString());
        assertEquals("L 95% / 55% / 35% R", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_notification_small_warning, notification.getSmallIcon().getResId());

        // Fires the delete PendingIntent. The idle lets its receiver run before the removal is
        // checked.
        notification.deleteIntent.send();
        idle();
        assertNull(notification(1));

        // Reconnecting posts the notification again, so the one-minute timeout can be checked from
        // a fresh showing.
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        assertNotNull(notification(1));
        pass(60000);
        assertNull(notification(1));
    }

    @Test
    public void aNotificationShownAgainStillHidesOnDelete() throws Exception {
        // Clears what setUp showed, so this case starts with nothing posted. The show, hide, show
        // cycle then checks that the second showing's delete intent still hides it.
        ApplicationClass.getMainService().dismissAllViews();
        final PopupNotifier popup = new PopupNotifier(ApplicationClass.getMainService());
        popup.showNotification();
        popup.hideNotification();
        popup.showNotification();
        pass(200);
        notification(1).deleteIntent.send();
        idle();
        assertNull(notification(1));
    }

    @Test
    public void tapOpensTheMainScreen() throws Exception {
        notification(1).contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(notification(1));
    }
}
