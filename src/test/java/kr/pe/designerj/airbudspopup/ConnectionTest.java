/*
 * Sends the Bluetooth broadcasts that MainService's receiver listens for and checks how it
 * responds. It looks at the stored device name, the app's own AIRBUDS_* broadcasts, and whether
 * the battery and wear LE scans are running. A device counts only if its name or service UUID
 * matches, and an ACL connect alone also starts the battery scan. Every helper idles the loopers
 * after sending, so the receiver has run before the asserts.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 7: MainService's receiver follows AirPods connections and the adapter. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private MainService service;
    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        service = ApplicationClass.getMainService();
        buds = device("AA:BB:CC:DD:EE:01", "Jane's AirPods");
    }

    /**
     * Searches every broadcast recorded so far in the test. It tells whether the action was ever
     * sent, not whether it was the last one.
     */
    private static boolean sent(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static void deviceBroadcast(String action, BluetoothDevice device) {
        app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static void adapterBroadcast(int state) {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void connectStartsTheScanAndDisconnectResetsAll() {
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        assertEquals("Jane's AirPods", service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_CONNECTED"));
        assertTrue(service.isBatteryScanning());
        // Only the battery scan is running; wear detection is still off at this point.
        assertEquals(1, activeScans());

        a2dp(buds, BluetoothA2dp.STATE_DISCONNECTED);
        assertNull(service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_DISCONNECTED"));
        assertFalse(service.isBatteryScanning());
        assertEquals(0, activeScans());

        AppUtils.setWearingDetection(true);
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        // The wear scan is checked only after 600 ms of looper time has passed since the
        // reconnect.
        pass(600);
        assertTrue(service.isWearScanning());
        // Destroying the service must stop both the battery and the wear scan, leaving none
        // active.
        service.onDestroy();
        assertEquals(0, activeScans());
    }

    @Test
    public void onlyAirPodsByNameAliasOrUuidCount() {
        // The name does not match and no UUID is set, so the connection is ignored: no name is
        // stored and no scan starts.
        a2dp(device("AA:BB:CC:DD:EE:09", "Car speaker"), BluetoothA2dp.STATE_CONNECTED);
        assertNull(service.getAirBudsName());
        assertEquals(0, activeScans());

        final BluetoothDevice byUuid = device("AA:BB:CC:DD:EE:08", "Buds");
        // The name Buds does not match, but the service UUID set here makes the connection count.
        shadowOf(byUuid).setUuids(new ParcelUuid[] {ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        a2dp(byUuid, BluetoothA2dp.STATE_CONNECTED);
        assertEquals("Buds", service.getAirBudsName());

        // This device was never connected in this test. Its alias change still makes it the named
        // device and sends a name update.
        shadowOf(buds).setName("Kitchen AirPods");
        deviceBroadcast("android.bluetooth.device.action.ALIAS_CHANGED", buds);
        assertEquals("Kitchen AirPods", service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_NAME_UPDATE"));
    }

    @Test
    public void aclConnectScansAndTheAdapterStatesAct() {
        // An ACL connect with no A2DP state change is enough to start the battery scan.
        deviceBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        assertTrue(service.isBatteryScanning());

        // TURNING_OFF stops scanning but keeps the connection. Only the later full OFF clears the
        // name and sends a forced disconnect.
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(service.isBatteryScanning());
        assertEquals(0, activeScans());

        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        assertNull(service.getAirBudsName());
        assertTrue(sent("kr.pe.designerj.airbudspopup.AIRBUDS_FORCE_DISCONNECTED"));
        assertFalse(service.isBatteryScanning());

        // After ON, a new ACL connect scans again, so the OFF state does not block later scans.
        adapterBroadcast(BluetoothAdapter.STATE_ON);
        deviceBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        assertTrue(service.isBatteryScanning());
    }
}
