package kr.pe.designerj.airbudspopup;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kr.pe.designerj.airbudspopup.core.BatteryHistory;
import kr.pe.designerj.airbudspopup.core.MicListenThread;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Does Android's part of starting the app under Robolectric. The device has Bluetooth on and an
 * A2DP profile service; MainService is created once, and the bind that ApplicationClass.onCreate
 * makes receives its LocalBinder, as Android delivers it. Robolectric keeps the app's classes
 * loaded from one test to the next, so the static state that a new process starts without is
 * cleared first.
 */
public class TestApp extends ApplicationClass {

    /** Devices already connected before the app starts are added here. */
    protected void connectBeforeStart(BluetoothAdapter adapter, BluetoothA2dp a2dp) {
    }

    @Override
    public void onCreate() {
        try {
            for (Field field : AppUtils.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        SampleHistory.clear();
        BatteryHistory.clear();
        MicListenThread.clearRunning();
        MicListenThread.setListening(false);
        ApplicationClass.freeVersionDialogShown = false;

        // No app has notification access yet on this device.
        Settings.Secure.putString(getContentResolver(), "enabled_notification_listeners", "");
        // Display frames come as time passes, not all at once when the looper idles.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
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
