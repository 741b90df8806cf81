/*
 * Runs a Bluetooth LE scan, filtered by manufacturer data, that several callers can share.
 * startScan and stopScan adjust a session count, and a main-thread Handler posts onScanTimeout to
 * end a scan that is left running. Each result is handed to a worker, which parses it with
 * BudsSample and adds any sample to SampleHistory; batch results also ask the main service to
 * refresh its views. updateScanner refreshes the scanner object, and replacing or clearing that
 * object resets the session.
 */
package kr.pe.designerj.airbudspopup.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.util.AppUtils;
import kr.pe.designerj.airbudspopup.util.WorkerHandler;

/**
 * Reference-counted BLE scan. The hardware scan starts when sessionCounter goes from 0 to 1. It
 * stops when the count returns to 0, or 90 s after the last startScan.
 */
public class BatteryScanner {
    /**
     * Reports each match as it arrives and is used with mScanCallback.
     */
    private static final ScanSettings LE_SCAN_SETTINGS = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
    /**
     * Each scan has its own callback instance because stopScan identifies a scan by its callback.
     * This lets the two scans be stopped separately.
     */
    private final ScanCallback mScanCallback = new BatteryCallback();
    /**
     * Same mode with a 2 ms report delay, so the platform delivers results through
     * onBatchScanResults. This scan is only started where offloaded batching is supported.
     */
    private static final ScanSettings LE_SCAN_SETTINGS_BATCH = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(2L)
            .build();
    private final ScanCallback mScanCallbackBatch = new BatteryCallback();
    private final Context context;
    private final List<ScanFilter> LE_SCAN_FILTERS;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Bound to the looper of the thread that builds the scanner. It only carries the timeout task,
     * so removeCallbacksAndMessages(null) clears just that.
     */
    private final Handler mHandler;
    private final WorkerHandler worker;

    /**
     * Number of startScan calls since the last reset that no stopScan has matched yet.
     */
    private int sessionCounter;
    private final Runnable
            finishedTask = new Runnable() {
        public void run() {
            onScanTimeout();
        }

    };

    class BatteryCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> batchResults) {
            // Each result in the batch gets its own worker task.
            for (ScanResult result : batchResults) {
                AppUtils.log("results=" + result.toString());
                worker.post(new Runnable() {
                    @Override
                    public void run() {
                        BudsSample budsSample = BudsSample.parse(result);
                        if (budsSample != null) {
                            SampleHistory.add(budsSample);
                        }
                        // Only batch results trigger a view refresh, and only when the main
                        // service exists.
                        if (ApplicationClass.getMainService() != null) {
                            ApplicationClass.getMainService().refreshAllViews();
                        }
                    }
                });
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AppUtils.log("errorCode=" + errorCode);
            // Shown on every failure, with the raw platform error code.
            Toast.makeText(context, "onScanFailed() : errorCode=" + errorCode, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            AppUtils.log("results=" + result.toString());
            // Parsing and storing are moved onto the worker. Unlike batch results, single results
            // do not refresh the views.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    BudsSample budsSample = BudsSample.parse(result);
                    if (budsSample != null) {
                        SampleHistory.add(budsSample);
                    }
                }
            });
        }
    }

    public BatteryScanner(Context context) {
        this.sessionCounter = 0;
        this.LE_SCAN_FILTERS = new ArrayList<>();
        this.context = context;
        this.mHandler = new Handler();
        this.worker = WorkerHandler.create("battery_scanner_worker");
        // Manufacturer-data filter with no mask, so an advertisement matches when its data begins
        // with these bytes.
        this.LE_SCAN_FILTERS.add(new ScanFilter.Builder().setManufacturerData(76, new byte[]{7, 25}).build());
        // The scanner is only fetched when Bluetooth is on. Otherwise startScan tries again when
        // it is called.
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            updateScanner(true);
        }
    }

    private void resetSession() {
        this.sessionCounter = 0;
        this.mHandler.removeCallbacksAndMessages(null);
    }

    private void setScanner(BluetoothLeScanner bluetoothLeScanner) {
        // Losing the scanner or switching to a different one drops the count and the timer,
        // because the count describes scans started on the previous scanner.
        if (bluetoothLeScanner == null || this.mBluetoothLeScanner != bluetoothLeScanner) {
            resetSession();
        }
        this.mBluetoothLeScanner = bluetoothLeScanner;
    }

    private void stopScanning() {
        try {
            if (this.mBluetoothLeScanner != null) {
                this.mBluetoothLeScanner.stopScan(this.mScanCallback);
                // The batch callback is stopped under the same condition that started it in
                // startScan.
                if (BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
                    this.mBluetoothLeScanner.stopScan(this.mScanCallbackBatch);
                }
                // Returning here skips the failure log, which is only reached when there is no
                // scanner.
                return;
            }
            AppUtils.log("failed");
        } catch (IllegalStateException e) {
            handleIllegalState();
        }
    }

    /**
     * Clearing the scanner also resets the session, because setScanner(null) calls resetSession.
     */
    private void handleIllegalState() {
        AppUtils.log("IllegalStateException");
        updateScanner(false);
    }

    public void shutdown() {
        // The hardware scan is only stopped while a session is active. The timer and the worker
        // are shut down in either case.
        if (this.sessionCounter > 0) {
            stopScanning();
        }
        this.mHandler.removeCallbacksAndMessages(null);
        this.worker.quit();
    }

    /**
     * When enabled is false or there is no adapter, the scanner is cleared and, through setScanner,
     * the session is reset.
     */
    public void updateScanner(boolean enabled) {
        setScanner((BluetoothAdapter.getDefaultAdapter() == null || !enabled) ? null : BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        AppUtils.log("mBluetoothLeScanner=" + this.mBluetoothLeScanner);
    }

    public void onScanTimeout() {
        AppUtils.log("");
        // Devices matched by isHtc23 leave the platform scan running, but the count is still reset
        // to zero.
        if (!AppUtils.isHtc23()) {
            stopScanning();
        }
        resetSession();
    }

    /**
     * Every start restarts the 90 s timer, so the timeout counts from the most recent startScan.
     */
    private void scheduleStop() {
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandler.postDelayed(this.finishedTask, 90000);
    }

    public boolean isScanning() {
        boolean isOnScan = this.sessionCounter > 0;
        AppUtils.log("isOnScan() : " + isOnScan);
        return isOnScan;
    }

    public void startScan() {
        // Picks up the scanner lazily if Bluetooth was off at construction or an error cleared it.
        // If there is still no scanner, nothing starts and the count stays as it was.
        if (this.mBluetoothLeScanner == null) {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    updateScanner(true);
                }
            }
            if (this.mBluetoothLeScanner == null) {
                AppUtils.log("failed");
                return;
            }
        }
        // Only the first session starts the hardware scans; later ones just raise the count and
        // push back the timeout. For example, three startScan calls need three stopScan calls
        // before stopScanning runs.
        if (this.sessionCounter == 0) {
            try {
                if (BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
                    this.mBluetoothLeScanner.startScan(this.LE_SCAN_FILTERS, LE_SCAN_SETTINGS_BATCH, this.mScanCallbackBatch);
                }
                this.mBluetoothLeScanner.startScan(this.LE_SCAN_FILTERS, LE_SCAN_SETTINGS, this.mScanCallback);
            } catch (IllegalStateException e) {
                // On failure the count is not raised and no timer is scheduled, and the scanner is
                // cleared.
                handleIllegalState();
                return;
            }
        }
        this.sessionCounter++;
        scheduleStop();
        AppUtils.log("startScan() : mSessionCounter=" + this.sessionCounter);
    }

    public void stopScan() {
        AppUtils.log("");
        // stopScan calls made at zero are ignored, so the count never goes negative.
        if (this.sessionCounter > 0) {
            this.sessionCounter--;
            AppUtils.log("stopScan() : mSessionCounter=" + this.sessionCounter);
            if (this.sessionCounter == 0) {
                stopScanning();
                // Also cancels the pending timeout.
                resetSession();
            }
        }
    }
}
