/*
 * Checks wearing detection with the option on and buds connected. An out-of-ear advertisement
 * while music plays sends a media pause, and a later in-ear one sends play. Play follows only a
 * pause the app sent itself, and nothing is sent while the microphone listener is marked as
 * listening. A device heard many times stays chosen over a stronger one until it has been silent
 * for a while. Key presses are read back from the media key events the audio shadow recorded.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

import kr.pe.designerj.airbudspopup.core.MicListenThread;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 12: wearing detection pauses music when a bud comes out and plays it when it goes back. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    /**
     * Byte passed to advert for a bud in the ear; OUT passes zero for one taken out.
     */
    private static final int IN_EAR = 0x08;
    private static final int OUT = 0x00;

    private BluetoothDevice buds;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        grantAll();
        AppUtils.setNotificationWidget(false);
        AppUtils.setWearingDetection(true);
        audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        buds = device("AA:BB:CC:DD:EE:01", "AirPods");
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        // Gives the connection time to start the wear scan that the first test checks.
        pass(600);
    }

    private List<Integer> keys() {
        final List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : audio.getDispatchedMediaKeyEvents()) {
            // Counting only key-up events makes each press appear once in the list.
            if (event.getAction() == KeyEvent.ACTION_UP) keys.add(event.getKeyCode());
        }
        return keys;
    }

    @Test
    public void budOutPausesMusicAndBackInPlaysItEvenAfterThePopupGoes() {
        assertTrue(ApplicationClass.getMainService().isWearScanning());
        hear(advert(buds, -50, IN_EAR, 0x99, 0x09));
        // After 11 s the scan is still expected to run, past the point where the popup goes.
        pass(11000);
        assertTrue(ApplicationClass.getMainService().isWearScanning());

        audio.setIsMusicActive(true);
        hear(advert(buds, -50, OUT, 0x99, 0x09));
        // Two out-of-ear adverts are heard before exactly one pause is expected.
        hear(advert(buds, -50, OUT, 0x99, 0x09));
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE), keys());

        // Music is no longer active, yet play is still expected because the pause came from the
        // app.
        audio.setIsMusicActive(false);
        hear(advert(buds, -50, IN_EAR, 0x99, 0x09));
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), keys());
    }

    @Test
    public void playFollowsOnlyItsOwnPauseAndNothingWhileTheMicListens() {
        // Music is not active here, so going out sends no pause and coming back sends no play.
        hear(advert(buds, -50, IN_EAR, 0x99, 0x09));
        hear(advert(buds, -50, OUT, 0x99, 0x09));
        hear(advert(buds, -50, IN_EAR, 0x99, 0x09));
        assertTrue(keys().isEmpty());

        audio.setIsMusicActive(true);
        // With the microphone marked as listening, no pause is sent even though music is active.
        MicListenThread.setListening(true);
        hear(advert(buds, -50, OUT, 0x99, 0x09));
        assertTrue(keys().isEmpty());
    }

    @Test
    public void aLockedDeviceOutweighsAStrongerOneUntilItFallsSilent() {
        final BluetoothDevice other = device("AA:BB:CC:DD:EE:02", "AirPods");
        audio.setIsMusicActive(true);
        // Buds heard 211 times at strength -60 stay the tracked device.
        for (int i = 0; i < 211; i++) {
            hear(advert(buds, -60, IN_EAR, 0x99, 0x09));
        }
        // The stronger device's out advert is ignored while the buds hold the lock.
        hear(advert(other, -30, OUT, 0x99, 0x09));
        assertTrue(keys().isEmpty());

        // After 11 s without hearing the buds, the other device's advert is acted on and pauses
        // music.
        pass(11000);
        hear(advert(other, -30, OUT, 0x99, 0x09));
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE), keys());
    }
}
