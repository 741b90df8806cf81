/*
 * Runs work on a private background thread: create starts a named HandlerThread and binds a new
 * WorkerHandler to its looper, so everything posted here executes on that thread in order. quit
 * drops all pending messages and callbacks, then posts a last task that stops the looper from
 * inside the worker, ending the thread.
 */
package kr.pe.designerj.airbudspopup.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerHandler extends Handler {
    public static WorkerHandler create(String workerName) {
        HandlerThread workerThread = new HandlerThread(workerName);
        workerThread.start();
        return new WorkerHandler(workerThread);
    }

    private WorkerHandler(HandlerThread workerThread) {
        super(workerThread.getLooper());
        this.workerThread = workerThread;

        post(new Runnable() {
            @Override
            public void run() {
                AppUtils.log("WorkerHandler() : " + workerThread.getName());
            }
        });
    }

    private final HandlerThread workerThread;

    public void quit() {
        removeCallbacksAndMessages(null);

        post(new Runnable() {
            @Override
            public void run() {
                AppUtils.log("WorkerHandler().quit() : " + workerThread.getName());

                try {
                    // This runs on the worker thread, so myLooper is the worker's own looper.
                    Looper.myLooper().quit();
                } catch (NullPointerException e) {
                    AppUtils.log(e.toString());
                }
            }
        });
    }
}
