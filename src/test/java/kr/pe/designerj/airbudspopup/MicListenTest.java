/*
 * Checks that the microphone loop plays recorded sound scaled by a gain. It plays on the music
 * stream by default and on the voice call stream once voice focus is set, and deleting
 * notification 3 stops it. A shadowed AudioTrack keeps the last buffer and the stream that the
 * listening thread wrote, while a fake record source feeds it a fixed five-sample pattern. The
 * loop runs on its own thread, so the tests poll these values in real time. They then idle the
 * main looper before checking notifications and broadcasts.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

import kr.pe.designerj.airbudspopup.core.MicListenThread;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 13: the microphone played back with gain while listening. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicListenTest.Speaker.class)
public class MicListenTest {

    /** The speaker: keeps the last 16-bit buffer written to a track and that track's stream. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * The listening thread writes these and the test thread reads them, hence volatile; null
         * means nothing has been played since setUp.
         */
        static volatile short[] played;
        static volatile int stream = -1;
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The stream is read from the track's attributes at every write, so a restart on
            // another stream shows up in the next buffer.
            stream = track.getAudioAttributes().getVolumeControlStream();
            // Copied so that later writes into the same array cannot change what the test
            // compares.
            played = Arrays.copyOfRange(data, offset, offset + size);
            return size;
        }
    }

    private static final short[] VOICE = {100, -100, 512, -512, 0};

    private MainService service;

    @Before
    public void setUp() {
        // Static fields outlive a test, so without this reset a buffer left by an earlier test
        // could satisfy awaitPlayed.
        Speaker.played = null;
        Speaker.stream = -1;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Repeats VOICE across the requested size, so every buffer starts with 100, -100,
                // 512, -512, 0.
                for (int i = 0; i < size; i++) data[offset + i] = VOICE[i % VOICE.length];
                try {
                    // Paces the reads in real time so the loop is not fed as fast as it can ask.
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        grantAll();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppUtils.setNotificationWidget(false);
        a2dp(device("AA:BB:CC:DD:EE:01", "AirPods"), BluetoothA2dp.STATE_CONNECTED);
        service = ApplicationClass.getMainService();
    }

    @After
    public void tearDown() throws InterruptedException {
        stopListening();
    }

    /** Waits, in real time, for the listening thread to play a buffer that starts as given. */
    private static void awaitPlayed(int... start) throws InterruptedException {
        // Waits at most about five seconds: 500 polls of 10 ms each.
        for (int i = 0; i < 500; i++) {
            // Read once, so the length check and the comparison see the same buffer.
            final short[] played = Speaker.played;
            if (played != null && played.length >= start.length) {
                boolean same = true;
                for (int j = 0; j < start.length; j++) same &= played[j] == start[j];
                if (same) return;
            }
            Thread.sleep(10);
        }
        fail("not played: " + Arrays.toString(start) + ", last " + Arrays.toString(Speaker.played));
    }

    private static void awaitStopped() throws InterruptedException {
        // Polls for up to about five seconds for the thread to stop, waits a little longer, then
        // idles the main looper so that work queued there runs before the caller asserts.
        for (int i = 0; i < 500 && MicListenThread.isRunning(); i++) Thread.sleep(10);
        Thread.sleep(50);
        idle();
    }

    @Test
    public void playsTheMicWithGainUntilTheNotificationIsDeleted() throws Exception {
        AppUtils.setMicGain(64);
        service.startMicListener();
        // With gain 64, 100 becomes 6400, but 512 × 64 = 32768 is above the 16-bit maximum and is
        // expected as 32767, and -512 × 64 = -32768 likewise as -32767.
        awaitPlayed(6400, -6400, 32767, -32767, 0);
        assertEquals(AudioManager.STREAM_MUSIC, Speaker.stream);
        idle();
        assertNotNull(notification(3));

        // A new level takes effect while playing: 100 × 20 = 2000 and 512 × 20 = 10240, both in
        // range.
        MainService.setMicLevel(20);
        awaitPlayed(2000, -2000, 10240, -10240, 0);

        // Sending the notification's delete intent is what ends listening here.
        notification(3).deleteIntent.send();
        idle();
        awaitStopped();
        assertNull(notification(3));
        assertFalse(MainService.isMicActive());
        boolean finished = false;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            finished |= "kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED".equals(intent.getAction());
        }
        assertTrue(finished);
    }

    @Test
    public void voiceFocusChangeRestartsOnTheVoiceCallStream() throws Exception {
        service.startMicListener();
        // With no gain set, the first sample 100 is expected as 8000, a factor of 80.
        awaitPlayed(8000);
        AppUtils.setVoiceFocus(true);
        // With voice focus now on, toggling stops the running thread, and the thread is expected
        // to start again on the voice call stream.
        service.toggleMicListener();
        awaitStopped();
        // The restart runs on its own thread, so this waits up to about five seconds for a buffer
        // on the new stream.
        for (int i = 0; i < 500 && Speaker.stream != AudioManager.STREAM_VOICE_CALL; i++) Thread.sleep(10);
        assertEquals(AudioManager.STREAM_VOICE_CALL, Speaker.stream);
        assertTrue(MicListenThread.isRunning());
        idle();
        assertNotNull(notification(3));
    }
}
