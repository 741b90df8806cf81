/*
 * Watches Bluetooth LE advertisements for two flags, read as inEar and inCase, and sends media
 * play or pause keys when they change. Each result is handled on a worker in three steps.
 * recordResult turns the manufacturer data into a Sample. pickSample chooses one device among
 * samples from the last ten seconds. updateWearState compares that device's level with the
 * previous level. The sample list, address counts, locked address and wear state are guarded by
 * the sample list's monitor, and reset clears them on start, stop and shutdown.
 */
package kr.pe.designerj.airbudspopup.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.pe.designerj.airbudspopup.MainService;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.util.AppUtils;
import kr.pe.designerj.airbudspopup.util.WorkerHandler;

public class InEarScanner {
    private static final ScanSettings LE_SCAN_SETTINGS = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
    private final Context context;
    private final List<ScanFilter> filters;
    /**
     * Last level seen by updateWearState: 0, 1 or 2, the count of set flags.
     */
    private int lastWearState;
    private BluetoothLeScanner scanner;
    /**
     * Set only after startScan succeeds and cleared by stopLeScan.
     */
    private boolean scanning;
    private final WorkerHandler worker;
    /**
     * True after this class sent a pause key. A later rise in level only sends play while this is
     * set.
     */
    private boolean pausedForWear;
    /**
     * Newest first because addSample inserts at the head. Pruning walks from the oldest end.
     */
    private final LinkedList<Sample> samples;
    /**
     * How many times each address has been strongest in pickSample since the last lock or reset.
     */
    private final Map<String, Integer> addressCounts;
    /**
     * Address that pickSample prefers once it has won often enough. It is cleared when that
     * address has no sample left in the window.
     */
    private String lockedAddress;

    private final ScanCallback scanCallback = new ScanCallback() {
        // Batch results are only logged, and these scan settings set no report delay.
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                AppUtils.log("results=" + result.toString());
            }
        }

        public void onScanFailed(int errorCode) {
            AppUtils.log("errorCode=" + errorCode);
        }

        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            worker.post(new Runnable() {
                @Override
                public void run() {
                    Sample sample;
                    // Under the sample lock, so reset never lands between reading and writing the
                    // wear state.
                    synchronized (samples) {
                        InEarScanner.this.recordResult(result);
                        sample = InEarScanner.this.pickSample();
                        InEarScanner.this.updateWearState(sample);
                    }
                }
            });
        }
    };

    class Sample {
        final boolean inCase;
        final boolean inEar;
        final long timestampNanos;
        final String address;
        final int rssi;

        Sample(long timestampNanos, String address, int rssi, boolean inEar, boolean inCase) {
            this.timestampNanos = timestampNanos;
            this.address = address;
            this.rssi = rssi;
            this.inEar = inEar;
            this.inCase = inCase;
        }
    }

    public InEarScanner(Context context) {
        this.filters = new ArrayList<>();
        this.lastWearState = 0;
        this.scanning = false;
        this.pausedForWear = false;
        this.samples = new LinkedList<>();
        this.addressCounts = new HashMap<>();
        this.lockedAddress = null;
        this.context = context;
        this.worker = WorkerHandler.create("in_ear_scanner_worker");
        // Same manufacturer-data filter as BatteryScanner.
        this.filters.add(new ScanFilter.Builder().setManufacturerData(76, new byte[]{7, 25}).build());
        // Fetches the scanner now if Bluetooth is on; otherwise start tries again later.
        getScanner();
    }

    private void clearSamples() {
        synchronized (samples) {
            samples.clear();
        }
    }

    private void pruneOldSamples() {
        synchronized (samples) {
            long now = SystemClock.elapsedRealtimeNanos();
            Iterator<Sample> iterator = samples.descendingIterator();
            while (iterator.hasNext()) {
                // ScanResult timestamps use the same elapsed-realtime clock as now, so the
                // difference is the sample's true age.
                if (now - iterator.next().timestampNanos > 10000000000L) { // 10 seconds
                    iterator.remove();
                } else {
                    break;
                }
            }
        }
    }

    private void countAddress(String address) {
        // A locked address is never counted. equalsIgnoreCase returns false for a null lock, so
        // counting goes ahead when nothing is locked.
        if (address.equalsIgnoreCase(this.lockedAddress)) {
            return;
        }
        Integer count = addressCounts.get(address);
        if (count == null) {
            addressCounts.put(address, 1);
            return;
        }
        // The first win stores 1, and each later win adds one. The 211th win therefore finds 210,
        // locks the address and drops all other counts.
        if (count == 210) {
            this.lockedAddress = address;
            addressCounts.clear();
            return;
        }
        addressCounts.put(address, count + 1);
    }

    private String strongestAddress() {
        String address = null;
        // The null check lets the first sample win whatever its RSSI. Later samples need a
        // strictly higher RSSI, so on a tie the newer sample, seen first from the head, keeps the
        // win.
        int bestRssi = -127;
        synchronized (samples) {
            Iterator<Sample> it = samples.iterator();
            while (it.hasNext()) {
                Sample sample = it.next();
                if (address == null || sample.rssi > bestRssi) {
                    address = sample.address;
                    bestRssi = sample.rssi;
                }
            }
        }
        return address;
    }

    /**
     * A locked address wins even when another device is stronger, and its newest sample is used.
     * If it has no sample left in the window, the lock is dropped and the newest sample of the
     * strongest address is used instead.
     */
    private Sample pickSample() {
        synchronized (samples) {
            pruneOldSamples();
            String bestAddress = strongestAddress();
            if (bestAddress == null) {
                return null;
            }
            // Counting happens before the lock is checked, so another address that wins 211 times
            // replaces the current lock.
            countAddress(bestAddress);
            if (this.lockedAddress != null) {
                Iterator<Sample> it = samples.iterator();
                while (it.hasNext()) {
                    Sample sample = it.next();
                    if (lockedAddress.equalsIgnoreCase(sample.address)) {
                        return sample;
                    }
                }
                lockedAddress = null;
            }
            Iterator<Sample> it = samples.iterator();
            while (it.hasNext()) {
                Sample sample = it.next();
                if (bestAddress.equalsIgnoreCase(sample.address)) {
                    return sample;
                }
            }
            return null;
        }
    }

    private BluetoothLeScanner getScanner() {
        if (scanner == null && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        return scanner;
    }

    private void addSample(Sample sample) {
        synchronized (samples) {
            samples.addFirst(sample);
        }
    }

    private void recordResult(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return;
        }
        byte[] data = result.getScanRecord().getManufacturerSpecificData(76);
        // Requires at least six bytes because the flags are read from index 5.
        if (data == null || data.length < 6) {
            return;
        }
        // The bit with value 8 is read as inEar and the bit with value 2 as inCase.
        boolean inEar = (data[5] & 8) != 0;
        boolean inCase = (data[5] & 2) != 0;
        addSample(new Sample(result.getTimestampNanos(), result.getDevice().getAddress(), result.getRssi(), inEar, inCase));
    }

    private void reset() {
        synchronized (samples) {
            lastWearState = 0;
            pausedForWear = false;
            clearSamples();
            addressCounts.clear();
            lockedAddress = null;
        }
    }

    /**
     * Level rises on a change from 0 to 1 or 1 to 2. A rise sends play only if this class paused
     * earlier and neither the mic nor music is active; a fall sends pause when music is playing
     * and the mic is idle. For example, going from 1 to 0 with music on pauses and sets
     * pausedForWear, and going back from 0 to 1 then sends play.
     */
    private void updateWearState(Sample sample) {
        if (sample == null) {
            return;
        }
        int level = sample.inEar ? 1 : 0;
        if (sample.inCase) {
            level++;
        }
        // Equal levels do nothing, so repeated advertisements with the same flags send no keys.
        if (lastWearState == level) {
            return;
        }
        if (lastWearState < level) {
            if (!MainService.isMicActive() && pausedForWear && !AppUtils.isMusicActive()) {
                String text = context.getString(R.string.play) + " (" + context.getString(R.string.wearing_detection) + ")";
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                AppUtils.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            }
            // Cleared on every rise, even when play was not sent, so a later rise cannot resume an
            // older pause.
            pausedForWear = false;
        } else if (!MainService.isMicActive() && AppUtils.isMusicActive()) {
            String text = context.getString(R.string.pause) + " (" + context.getString(R.string.wearing_detection) + ")";
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            AppUtils.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            pausedForWear = true;
        }
        // Stored even when no key was sent, so the next comparison starts from the current level.
        lastWearState = level;
    }

    private void stopLeScan() {
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            } else {
                AppUtils.log("failed");
            }
        } catch (IllegalStateException e) {
            AppUtils.log("IllegalStateException");
            // Dropping the scanner makes getScanner fetch a new one on the next start.
            scanner = null;
        }
        // Cleared even when stopping failed or there was no scanner.
        scanning = false;
    }

    public void release() {
        // Stops the scan only if one is running, then quits the worker; the shared state is not
        // reset here.
        if (this.scanning) {
            stopLeScan();
        }
        this.worker.quit();
    }

    public void shutdown() {
        reset();
        // Devices matched by isHtc23 skip stopLeScan, so scanning stays true and start returns
        // early until stop or release clears it.
        if (!AppUtils.isHtc23()) {
            stopLeScan();
        }
        this.scanner = null;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void start() {
        // Repeated start calls while scanning are ignored, so the collected samples are kept.
        if (isScanning()) {
            return;
        }
        // After reset the level is 0 and pausedForWear is false, so a first sample with a flag set
        // counts as a rise but sends no key.
        reset();
        BluetoothLeScanner leScanner = getScanner();
        try {
            if (leScanner != null) {
                leScanner.startScan(this.filters, LE_SCAN_SETTINGS, this.scanCallback);
                scanning = true;
                return;
            }
            AppUtils.log("failed");
        } catch (IllegalStateException e) {
            AppUtils.log("IllegalStateException");
            this.scanner = null;
            this.scanning = false;
            // Clears state again so a failed start leaves nothing behind.
            reset();
        }
    }

    public void stop() {
        // Clears the state first. stopLeScan then stops the scan and clears scanning.
        reset();
        stopLeScan();
    }
}
