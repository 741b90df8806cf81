/*
 * Plays microphone input back through an audio track in real time, multiplying each sample by a
 * gain. run records from the voice-communication source and writes to the music or voice-call
 * stream for as long as the static running flag stays true; clearRunning, called from another
 * thread, ends the loop. On exit run releases both audio objects. It then posts to the handler a
 * possible notification cancel, a finish broadcast and a possible stop toast.
 */
package kr.pe.designerj.airbudspopup.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.Toast;

import kr.pe.designerj.airbudspopup.MainActivity;
import kr.pe.designerj.airbudspopup.MainService;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.ui.NotificationHelper;
import kr.pe.designerj.airbudspopup.util.AppUtils;

public class MicListenThread extends Thread {
    private static boolean listening;
    /**
     * Volatile, so a clearRunning call from another thread is seen by the loop in run.
     */
    private static volatile boolean running;
    private final static int sourceRate = 44100;
    private final static int sourceFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Static, so setGain changes the gain of a running loop, which reads it on every buffer pass.
     */
    private static int gain = 80;
    private final Handler handler;
    private final Context context;
    private final int bufferSize;
    private final short[] buffer;
    private final boolean voiceFocus;

    public MicListenThread(Context context) {
        // Bound to the looper of the constructing thread. Every notification, toast and broadcast
        // below is posted to it.
        this.handler = new Handler();
        this.context = context;
        this.bufferSize = AudioRecord.getMinBufferSize(sourceRate, AudioFormat.CHANNEL_IN_MONO, sourceFormat);
        // getMinBufferSize counts bytes, so halving it gives the number of 16-bit samples.
        this.buffer = new short[(bufferSize / 2)];
        this.voiceFocus = AppUtils.isVoiceFocusEnabled();
        // Reads the stored gain at construction, replacing any value set earlier with setGain.
        gain = AppUtils.getMicGain();
    }

    /**
     * Clamps instead of overflowing. With gain 80 the threshold is 32767/80 = 409: 409 becomes
     * 32720, 410 becomes 32767, and -410 becomes -32767.
     */
    private void applyGain(short[] arr, int n, int gain) {
        for (int i = 0; i < n; i++) {
            short s = arr[i];
            int threshold = 32767 / gain;
            if (s > threshold) {
                arr[i] = 32767;
            } else if (s < -threshold) {
                arr[i] = -32767;
            } else {
                // Within the threshold the product fits in a short, so the cast keeps its value.
                arr[i] = (short) (s * gain);
            }
        }
    }

    private void cancelNotificationIfStopped() {
        // The notification stays up while the service still reports mic listening.
        if (!MainService.isMicListening()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationHelper.cancelNotification(context);
                }
            });
        }
    }

    public static boolean isListening() {
        return listening;
    }

    public static boolean isRunning() {
        return running;
    }

    private void releaseRecord(AudioRecord r) {
        // Each step has its own guard, so a failed stop still lets release run.
        if (r == null) return;
        try {
            r.stop();
        } catch (Exception e) {
        }
        try {
            r.release();
        } catch (Exception e) {
        }
    }

    private void releaseTrack(AudioTrack t) {
        if (t == null) return;
        try {
            t.stop();
        } catch (Exception e) {
        }
        t.flush();
        try {
            t.release();
        } catch (Exception e) {
        }
    }

    private void sendFinishedBroadcast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after both audio objects have been released.
                context.sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED"));
            }
        });
    }

    public static void setGain(int micgain) {
        gain = micgain;
    }

    public static void setListening(boolean listening) {
        MicListenThread.listening = listening;
    }

    private void showError(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationHelper.showNotification(context);
            }
        });
    }

    private void showStopToast() {
        // No toast is shown while the main activity is in the foreground.
        if (MainActivity.isInForeground()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message = context.getString(R.string.stop) + " (" + context.getString(R.string.mic_listen) + ")";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void clearRunning() {
        running = false;
    }

    public void startListening() {
        // Set before the thread starts, so a clearRunning that comes first is not overwritten.
        running = true;
        start();
    }

    @Override
    public void run() {
        AppUtils.log("started");
        // Listening is cleared at the start of every run; only setListening changes it.
        setListening(false);
        // Raised to urgent-audio priority for the copy loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord record = null;
        AudioTrack track = null;
        try {
            // With voice focus, playback goes to the voice-call stream; otherwise it goes to the
            // music stream.
            int streamType = voiceFocus ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            // Recording and playback share the rate, mono channel, sample format and buffer size,
            // so each chunk read can be written unchanged.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sourceRate, AudioFormat.CHANNEL_IN_MONO, sourceFormat, bufferSize);
            track = new AudioTrack(streamType, sourceRate, AudioFormat.CHANNEL_OUT_MONO, sourceFormat, bufferSize, AudioTrack.MODE_STREAM);
            record.startRecording();
            track.setPlaybackRate(sourceRate);
            track.play();
            showStarted();
            while (running) {
                // Blocking read of up to one buffer. The n samples read are amplified in place and
                // written to the track.
                int n = record.read(buffer, 0, buffer.length);
                applyGain(buffer, n, gain);
                track.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // Any failure, including during construction or start, clears the flag and shows the
            // exception text. The cleanup below still runs.
            running = false;
            showError(e.toString());
        }
        // The track is released before the record. Either one is null if construction failed
        // before it was built.
        releaseTrack(track);
        releaseRecord(record);
        cancelNotificationIfStopped();
        sendFinishedBroadcast();
        showStopToast();
        AppUtils.log("finished");
    }
}
