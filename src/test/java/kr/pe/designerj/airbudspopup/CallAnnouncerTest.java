/*
 * Drives CallAnnouncer directly. setUp installs a fake contacts provider, grants everything,
 * connects the buds, builds a CallAnnouncer on the running MainService, and completes its
 * text-to-speech initialisation by hand. Call states are pushed through the shadow
 * TelephonyManager, and the main looper is stepped to reach the delayed announcement; the tests
 * then check the spoken text and the ring stream's mute state. The last case shows that
 * MainService's own switch creates no speech engine here, even with the permissions granted.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import kr.pe.designerj.airbudspopup.core.CallAnnouncer;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/**
 * Job 14: reading the caller. The code gates it off on Android P and later, so CallAnnouncer is
 * driven as MainService creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAnnouncerTest {

    /** The contacts provider: one contact, Jane, at 010-1234-5678. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses whatever projection was asked for, and only a lookup whose last path
            // segment is the one listed number gets a row. Any other number yields an empty cursor
            // and is spoken as a number. The one-element row assumes a single-column projection.
            final MatrixCursor cursor = new MatrixCursor(projection);
            if ("010-1234-5678".equals(uri.getLastPathSegment())) cursor.addRow(new Object[] {"Jane"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ShadowTelephonyManager phone;
    private AudioManager audio;
    private ShadowTextToSpeech speech;
    private CallAnnouncer announcer;

    @Before
    public void setUp() {
        // Registered under the standard contacts authority, so contact lookups made by the
        // announcer reach this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grantAll();
        AppUtils.setNotificationWidget(false);
        a2dp(device("AA:BB:CC:DD:EE:01", "AirPods"), BluetoothA2dp.STATE_CONNECTED);
        phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Built after the connection, because getMainService must already return the running
        // service.
        announcer = new CallAnnouncer(ApplicationClass.getMainService());
        // The constructor just created a TextToSpeech, so the last instance is the announcer's
        // own.
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Delivers a successful init result by hand, so the announcer sees an engine that is ready
        // to speak.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Rings, lets the 3 s delay pass and runs the announcement alone; returns what was spoken. */
    private String ring(String number) {
        // Clearing first means a null result shows that nothing was spoken for this ring.
        speech.clearLastSpokenText();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // Idling to 2999 ms and then running a single task reaches the 3 s announcement while
        // leaving later tasks, such as the unmute after speech, queued for the caller to check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        shadowOf(Looper.getMainLooper()).runOneTask();
        return speech.getLastSpokenText();
    }

    @Test
    public void ringingAnnouncesTheContactWithTheRingMutedUntilSpeechEnds() {
        assertEquals("Incoming call from Jane", ring("010-1234-5678"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        // Running the rest of the queue finishes the speech, which restores the ring stream.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void unknownPrivateAndUnlistedNumbersAreSaidAsSuch() {
        // The leading plus and the dashes are dropped, and each digit is followed by a space:
        // +82-10-99 becomes "8 2 1 0 9 9 ".
        assertEquals("Incoming call from 8 2 1 0 9 9 ", ring("+82-10-99"));
        assertEquals("Incoming call from unknown", ring(""));
        assertEquals("Incoming call from private number", ring("PRIVATE NUMBER"));
    }

    @Test
    public void answeringWithinThreeSecondsCancelsAndAMutedRingStaysMuted() {
        // Going off-hook 1 s into the ring, before the 3 s delay, must cancel the announcement.
        // Even at 4 s nothing has been spoken.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "010-1234-5678");
        pass(1000);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "010-1234-5678");
        pass(3000);
        assertNull(speech.getLastSpokenText());

        // With the ring muted beforehand, the announcement still plays, but idling afterwards
        // leaves the ring muted. The earlier state is restored, rather than always unmuting.
        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
        assertEquals("Incoming call from Jane", ring("010-1234-5678"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void shutdownWhileRingingLeavesTheRingStreamAlone() {
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "010-1234-5678");
        pass(1000);
        // Shutting down 1 s in, before the delayed step runs, means the ring stream is never
        // muted, even after 4 s in all.
        announcer.shutdown();
        pass(3000);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void theAppItselfLeavesItOffOnAndroidPAndLater() {
        // Both permissions are granted here, so the absence of a new engine cannot come from
        // missing grants.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        final TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        AppUtils.setReadCaller(true);
        ApplicationClass.getMainService().updateCallAnnouncer(true);
        // The same last instance means updateCallAnnouncer built no new TextToSpeech.
        assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Returns false even though both permissions were just granted.
        assertFalse(AppUtils.hasPhoneAndContactsPermission());
    }
}
