package kr.pe.designerj.airbudspopup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import kr.pe.designerj.airbudspopup.core.MicListenThread;

/** The user's and the radio's side for the tests: grants, broadcasts and LE advertisements. */
final class Devices {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The posted notification with the given id: 1 popup, 2 widget, 3 mic listen. */
    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Background location, draw-over and notification access, granted as a user grants them. */
    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + MainNotificationService.class.getName());
    }

    static BluetoothDevice device(String address, String name) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Sends the A2DP connection broadcast that the Bluetooth stack sends, and lets it land. */
    static void a2dp(BluetoothDevice device, int state) {
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        idle();
    }

    /**
     * An AirPods advertisement: manufacturer data of company 0x4C starting 07 19, with byte 5
     * (order and wear bits), byte 6 (bud nibbles) and byte 7 (case nibble, charging bits).
     */
    static ScanResult advert(BluetoothDevice device, int rssi, int b5, int b6, int b7) {
        final byte[] data = {0x07, 0x19, 0x01, 0x0E, 0x20, (byte) b5, (byte) b6, (byte) b7, 0x00, 0x05};
        final byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        System.arraycopy(data, 0, record, 4, data.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands the result to every active LE scan whose filters match, as the radio does. */
    static void hear(ScanResult result) {
        final ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) {
                    scan.scanCallback().onScanResult(1, result);
                    break;
                }
            }
        }
        idle();
    }

    static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /** Runs what is due on every looper: the main one and the scanners' workers. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The views that the app has added to the window manager, as overlays. */
    static List<View> overlays() {
        final WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Turns mic listening off and waits for its threads to end and their last posts to land, so
     * that nothing of this test runs in the next one.
     */
    static void stopListening() throws InterruptedException {
        MicListenThread.setListening(false);
        MicListenThread.clearRunning();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MicListenThread) thread.join(5000);
        }
        idle();
    }

    /** Lets time pass on the main looper, a display frame at a time. */
    static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
        idle();
    }
}
