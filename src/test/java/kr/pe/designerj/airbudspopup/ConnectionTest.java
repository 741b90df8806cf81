package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 7: MainService's receiver follows AirPods connections. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private MainService service;

    @Before
    public void setUp() {
        grantAll();
        service = ApplicationClass.getMainService();
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void connectAndDisconnect() {
        final BluetoothDevice buds = device("AA:BB:CC:DD:EE:01", "Jane's AirPods");
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        assertEquals("Jane's AirPods", service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_CONNECTED"));
        assertTrue(service.isNoiseControlActive());
        System.out.println("scans " + activeScans());

        a2dp(buds, BluetoothA2dp.STATE_DISCONNECTED);
        assertNull(service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_DISCONNECTED"));
        assertFalse(service.isNoiseControlActive());
        System.out.println("scans " + activeScans());
    }
}
