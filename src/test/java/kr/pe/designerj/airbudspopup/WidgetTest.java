/*
 * Checks notification 2, which stays posted while AirPods are connected and the screen is locked.
 * Its layout follows the dark theme setting, it shows the device name and three levels, and it
 * goes away on disconnect. A stopped WidgetNotifier brings it back when started again. The last
 * test times the battery scans on simulated time: after a normal reading the next scan waits about
 * ten minutes, and after a low one it comes sooner and the icon turns to a warning.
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
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.ui.WidgetNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 11: the ongoing widget notification 2 while AirPods are connected. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        // Restricted input mode on the keyguard makes every test run as if the screen were locked.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        buds = device("AA:BB:CC:DD:EE:01", "Jane's AirPods");
    }

    @Test
    public void widgetShowsNameAndLevelsInItsLayout() {
        // Theme type 2 selects the dark widget layout checked below.
        AppUtils.setDarkThemeType(2);
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x99, 0x09));
        pass(200);

        final Notification notification = notification(2);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Only the widget notification is posted, not notification 1.
        assertNull(notification(1));
        assertEquals(R.layout.layout_notification_widget_dark, notification.contentView.getLayoutId());
        // Inflating the remote views lets the test read the texts the notification would show.
        final View view = notification.contentView.apply(app(), null);
        assertEquals("Jane's AirPods", text(view, R.id.text_name));
        assertEquals("L 95% / 95% / 95% R", text(view, R.id.text_battery));

        a2dp(buds, BluetoothA2dp.STATE_DISCONNECTED);
        // Disconnecting removes the widget without any time passing.
        assertNull(notification(2));
    }

    @Test
    public void aStoppedWidgetShowsAgainWhenRestarted() {
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        // A second notifier on the same service, used to stop and restart scanning directly.
        final WidgetNotifier widget = new WidgetNotifier(ApplicationClass.getMainService());
        widget.startScanning();
        pass(200);
        widget.stopScanning();
        assertNull(notification(2));
        widget.startScanning();
        pass(200);
        assertNotNull(notification(2));
    }

    @Test
    public void nextScanComesTenMinutesAfterTheLastRefreshOrFiveWhenLow() {
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x99, 0x09));
        final MainService service = ApplicationClass.getMainService();
        // By 100 s the first scan is over; with no theme set, the light layout is used.
        pass(100000);
        assertFalse(service.isBatteryScanning());
        assertEquals(R.layout.layout_notification_widget, notification(2).contentView.getLayoutId());
        // At 620 s in total no scan has started yet, but by 640 s one has, so the normal wait ends
        // between those two points.
        pass(520000);
        assertFalse(service.isBatteryScanning());
        pass(20000);
        assertTrue(service.isBatteryScanning());

        // A low reading shows the warning icon and shortens the wait: a scan is due again within
        // 340 s of this advert, well short of the wait seen above.
        hear(advert(buds, -50, 0x20, 0x92, 0x09));
        pass(100000);
        assertFalse(service.isBatteryScanning());
        final ImageView icon = notification(2).contentView.apply(app(), null).findViewById(R.id.image_icon);
        assertEquals(R.drawable.ic_notification_widget_warning, shadowOf(icon.getDrawable()).getCreatedFromResId());
        pass(240000);
        assertTrue(service.isBatteryScanning());
    }
}
