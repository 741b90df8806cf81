/*
 * Reads out incoming callers over text-to-speech. The constructor starts the speech engine, which
 * initializes asynchronously, and registers a call-state listener at once. On ringing, an
 * announcement is posted to the handler with a three-second delay, and going off-hook or idle
 * drops any pending announcement and stops speech. announceCall mutes the ring stream if it was
 * audible and speaks the caller's contact name or spelled-out number on the voice-call stream; the
 * utterance listener restores the ring stream when speech ends. All delayed work runs on the
 * Handler made with the object, so the constructing thread needs a Looper.
 */
package kr.pe.designerj.airbudspopup.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Locale;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.util.AppUtils;

public class CallAnnouncer
{
    private final Context context;
    private final TelephonyManager telephony;
    /**
     * Set to null when initialization fails or on shutdown, which is why the queued runnables test
     * it again when they run.
     */
    private TextToSpeech tts;

    private final Handler handler = new Handler();
    private boolean released = false;
    /**
     * True only while the ring stream is muted by announceCall rather than by the user, so
     * restoreStream unmutes only what this class muted.
     */
    private boolean streamMuted = false;

    private void initTts()
    {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                AppUtils.log("status=" + status);

                // On success the utterance listener is attached unless shutdown already ran. A
                // failure nulls tts first, so the shutdown below skips stopping an engine that
                // never started. A success after release also falls through to shutdown.
                if (status != TextToSpeech.ERROR)
                {
                    if (released == false) {
                        tts.setOnUtteranceProgressListener(utteranceListener);
                        return;
                    }
                }
                else {
                    Toast.makeText(context, "Exception : TextToSpeech.onInit()", Toast.LENGTH_LONG).show();
                    tts = null;
                }

                shutdown();
            }
        });

        // Registered right away rather than in onInit, so call states arrive even before the
        // engine finishes initializing.
        telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private final PhoneStateListener callListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, final String number)
        {
            switch (state)
            {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    AppUtils.log("CALL_STATE_OFFHOOK : " + number);

                    // fall through: off-hook also stops any announcement
                case TelephonyManager.CALL_STATE_IDLE:
                    if (state == TelephonyManager.CALL_STATE_IDLE)
                        AppUtils.log("CALL_STATE_IDLE : " + number);

                    if(tts != null) {
                        // Dropping all callbacks cancels an announcement still waiting out its
                        // three-second delay, so a call answered or ended within that time is
                        // never read out.
                        handler.removeCallbacksAndMessages(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // tts is checked again because shutdown may have nulled it between
                                // posting and running.
                                if (tts != null && tts.isSpeaking()) {
                                    tts.stop();
                                }
                            }
                        });
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    AppUtils.log("CALL_STATE_RINGING : " + number);

                    if(tts != null) {
                        // Example: ringing at time t speaks at t+3s, unless an off-hook or idle
                        // state arrives first and clears the handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                announceCall(number);
                            }
                        }, 3000);
                    }
                    break;
            }
        }
    };

    private static String lookupContactName(Context context, String incomingNumber)
    {
        // Uri.encode keeps characters such as '+' or spaces from breaking the appended path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(incomingNumber));

        String[] projection = new String[]
                {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };

        // Stays empty when the provider returns no cursor or no matching row, which
        // buildAnnouncement treats as no contact.
        String name = "";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                name = cursor.getString(0);
            }

            cursor.close();
        }

        return name;
    }

    private static String spellOutNumber(String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        // Example: "+1-555" becomes "1 5 5 5 ", with a trailing space.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++)
        {
            // Each character followed by a space, leaving out '-' and '+'
            if(phoneNumber.charAt(i) != '-' && phoneNumber.charAt(i) != '+')
            {
                sb.append(phoneNumber.charAt(i));
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    private String buildAnnouncement(String number)
    {
        String caller;
        // Order matters. An empty number gives the unknown string, and the exact text PRIVATE
        // NUMBER gives the private string. Only then is the contact list searched, with the
        // spelled-out number as the last resort.
        if (TextUtils.isEmpty(number))
        {
            caller = context.getString(R.string.unknown);
        }
        else if(number.equals("PRIVATE NUMBER"))
        {
            caller = context.getString(R.string.private_number);
        }
        else
        {
            caller = lookupContactName(context, number);

            if (TextUtils.isEmpty(caller))
            {
                caller = spellOutNumber(number);
            }
        }

        // The chosen caller text fills the format string from the incomming_call_from resource.
        return String.format(Locale.US, context.getString(R.string.incomming_call_from), caller);
    }

    private void restoreStream()
    {
        // Unmutes only when this class did the muting and the stream is still muted; a stream the
        // user had muted before the call stays muted.
        if (streamMuted && AppUtils.isStreamMuted(AudioManager.STREAM_RING))
        {
            streamMuted = false;
            AppUtils.setStreamMuted(AudioManager.STREAM_RING, false);
        }
    }

    private final UtteranceProgressListener utteranceListener = new UtteranceProgressListener()
    {
        private void restoreAfterSpeech()
        {
            // Each end callback posts the restore onto the handler, where announceCall also runs,
            // keeping every read and write of streamMuted on the handler's thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    restoreStream();
                }
            });
        }

        @Override
        public void onStart(String utteranceId)
        {
            AppUtils.log("");
        }

        @Override
        public void onDone(String utteranceId)
        {
            AppUtils.log("");
            restoreAfterSpeech();
        }

        @Override
        public void onError(String utteranceId)
        {
            AppUtils.log("");
            restoreAfterSpeech();
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted)
        {
            AppUtils.log("");
            restoreAfterSpeech();
        }
    };

    private void announceCall(String number)
    {
        AppUtils.log("");

        // Skips the call when the main service runs but getAirBudsName() returns null; with no
        // main service at all the announcement still proceeds.
        if (ApplicationClass.getMainService() != null && ApplicationClass.getMainService().getAirBudsName() == null)
        {
            return;
        }

        // Records whether this call did the muting, so an already muted ring stream is left as the
        // user set it once speech ends.
        if (AppUtils.isStreamMuted(AudioManager.STREAM_RING) == false)
        {
            streamMuted = true;
            AppUtils.setStreamMuted(AudioManager.STREAM_RING, true);
        }
        else
        {
            streamMuted = false;
        }

        Bundle bdl = new Bundle();
        // Routes the speech to the voice-call stream, which the ring mute above does not silence.
        bdl.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);

        String callerText = buildAnnouncement(number);
        if (tts != null)
        {
            Toast.makeText(context, callerText + "\n(" + context.getString(R.string.read_caller) + ")", Toast.LENGTH_SHORT).show();
            // QUEUE_FLUSH discards any earlier utterance still queued, so a new call replaces an
            // older announcement.
            tts.speak(callerText, TextToSpeech.QUEUE_FLUSH, bdl, "read_caller_service");
        }
        else {
            Toast.makeText(context, "The TTS system is not initialized.\n(" + context.getString(R.string.read_caller) + ")", Toast.LENGTH_SHORT).show();
        }
    }

    public CallAnnouncer(Context context)
    {
        this.context = context;
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        initTts();
    }

    /**
     * False once shutdown has run, whether it was called directly or from onInit after a failed or
     * late engine initialization.
     */
    public boolean isActive()
    {
        return !released;
    }

    public void shutdown()
    {
        // This is set first so a late onInit shuts down instead of attaching the listener. Nulling
        // tts makes a repeated call harmless. Clearing the handler drops an announcement still
        // waiting out its delay, so it cannot mute the ring stream after this.
        released = true;
        telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacksAndMessages(null);

        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
