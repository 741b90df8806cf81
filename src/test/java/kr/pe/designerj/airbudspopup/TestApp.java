package kr.pe.designerj.airbudspopup;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/**
 * Does Android's part of starting the app under Robolectric. The device has Bluetooth on and an
 * A2DP profile service; MainService is created once, and the bind that ApplicationClass.onCreate
 * makes receives its LocalBinder, as Android delivers it.
 */
public class TestApp extends ApplicationClass {

    /** Devices already connected before the app starts are added here. */
    protected void connectBeforeStart(BluetoothAdapter adapter, BluetoothA2dp a2dp) {
    }

    @Override
    public void onCreate() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        connectBeforeStart(adapter, a2dp);

        final ServiceController<MainService> service = Robolectric.buildService(MainService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MainService.class), service.get().onBind(null));
        super.onCreate();
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
