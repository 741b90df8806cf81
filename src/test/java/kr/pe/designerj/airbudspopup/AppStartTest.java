/*
 * Starts the application the way Android starts it, through a TestApp subclass whose
 * connectBeforeStart hook marks two devices as A2DP-connected before startup. The test then checks
 * the startup work: the three notification channels exist, MainService was started and is
 * reachable through ApplicationClass, the stored app context is the application itself, and the
 * name of the connected buds was taken.
 */
package kr.pe.designerj.airbudspopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the app started as Android starts it, with AirPods already connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.ConnectedApp.class)
public class AppStartTest {

    public static class ConnectedApp extends TestApp {
        @Override
        protected void connectBeforeStart(BluetoothAdapter adapter, BluetoothA2dp a2dp) {
            // A second connected device whose name does not match is added first. The final name
            // check then shows that the app passes over a connected device that does not match.
            final BluetoothDevice speaker = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
            shadowOf(speaker).setName("Car speaker");
            shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
            final BluetoothDevice buds = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
            shadowOf(buds).setName("Jane's AirPods Pro");
            shadowOf(a2dp).addDevice(buds, BluetoothProfile.STATE_CONNECTED);
        }
    }

    @Test
    public void startCreatesChannelsBindsServiceAndTakesConnectedAirPodsName() {
        final Application app = RuntimeEnvironment.getApplication();

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("notification_channel_popup"));
        assertNotNull(nm.getNotificationChannel("notification_channel_widget"));
        assertNotNull(nm.getNotificationChannel("notification_channel_mic_listen"));
        // getNextStartedService returns the earliest recorded start, so the check holds only if
        // MainService is the first service the application starts.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(app, ApplicationClass.getAppContext());
        assertNotNull(ApplicationClass.getMainService());
        assertEquals("Jane's AirPods Pro", ApplicationClass.getMainService().getAirBudsName());
    }
}
