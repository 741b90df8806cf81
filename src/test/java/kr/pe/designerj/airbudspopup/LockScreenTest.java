package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 10: connected while the screen is locked and the widget is off, notification 1 shows the levels. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        AppUtils.setNotificationWidget(false);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        buds = device("AA:BB:CC:DD:EE:01", "Jane's AirPods");
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        pass(200);
    }

    private static Notification popupNotification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void showsTheStatusAndHidesOnDeleteOrAfterAMinute() throws Exception {
        assertTrue(overlays().isEmpty());
        final Notification notification = popupNotification();
        assertEquals("Jane's AirPods", shadowOf(notification).getContentTitle().toString());
        assertEquals("L 95% / 55% / 35% R", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_notification_small_warning, notification.getSmallIcon().getResId());

        notification.deleteIntent.send();
        idle();
        assertNull(popupNotification());

        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        assertNotNull(popupNotification());
        pass(60000);
        assertNull(popupNotification());
    }

    @Test
    public void tapOpensTheMainScreen() throws Exception {
        popupNotification().contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(popupNotification());
    }
}
