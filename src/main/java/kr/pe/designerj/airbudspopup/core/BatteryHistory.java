/*
 * Keeps a time-stamped list of battery readings and merges the recent ones into a single set of
 * levels. add puts each reading at the head, so the list runs newest to oldest. mergeLatest first
 * drops entries older than five minutes, then fills each missing part from the newest entry that
 * has it. The list is static and shared by every caller, and all access locks on the list itself.
 */
package kr.pe.designerj.airbudspopup.core;

import java.util.Iterator;
import java.util.LinkedList;

import kr.pe.designerj.airbudspopup.util.AppUtils;

public class BatteryHistory {
    /**
     * Newest entry first, because add inserts at the head. Both pruning and merging depend on that
     * order.
     */
    private static final LinkedList<Entry> history = new LinkedList<>();

    static class Entry {
        final long timeMillis;
        final BatteryLevels levels;

        Entry(long timeMillis, BatteryLevels levels) {
            this.timeMillis = timeMillis;
            this.levels = levels;
        }
    }

    public static void clear() {
        synchronized (history) {
            history.clear();
        }
    }

    /**
     * Walks from the oldest end and stops at the first entry no older than five minutes. Entries
     * nearer the head were added later, so none of them needs checking.
     */
    private static void pruneOld() {
        synchronized (history) {
            long time_now = System.currentTimeMillis();
            // Size before pruning, kept only to decide whether to log.
            int i = history.size();
            Iterator<Entry> it = history.descendingIterator();
            while (it.hasNext()) {
                if (time_now - it.next().timeMillis > 300000) { // 5 minutes
                    it.remove();
                } else {
                    break;
                }
            }
            if (i != history.size()) {
                AppUtils.log("sHistory.size() : " + i + " -> " + history.size());
            }
        }
    }

    /**
     * Takes each part from the newest entry that has it. For example, newest (80, -1, -1) and
     * older (70, 60, 50) give 80/60/50. The charging flags stay false. An empty history gives all
     * -1.
     */
    public static BatteryLevels mergeLatest() {
        synchronized (history) {
            // Stale readings are dropped before merging. Java monitors are reentrant, so pruneOld
            // taking the same lock does not block here.
            pruneOld();
            BatteryLevels batteryLevels = new BatteryLevels();
            Iterator<Entry> it = history.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                if (batteryLevels.leftBattery == -1) {
                    if (entry.levels.leftBattery != -1) {
                        batteryLevels.leftBattery = entry.levels.leftBattery;
                    }
                }
                if (batteryLevels.caseBattery == -1) {
                    if (entry.levels.caseBattery != -1) {
                        batteryLevels.caseBattery = entry.levels.caseBattery;
                    }
                }
                if (batteryLevels.rightBattery == -1) {
                    if (entry.levels.rightBattery != -1) {
                        batteryLevels.rightBattery = entry.levels.rightBattery;
                    }
                }
                // Stops early once all three parts are known, since older entries could not change
                // the result.
                if (batteryLevels.hasAllLevels()) {
                    break;
                }
            }
            return batteryLevels;
        }
    }

    public static void add(BatteryLevels batteryLevels) {
        synchronized (history) {
            history.addFirst(new Entry(System.currentTimeMillis(), batteryLevels));
        }
    }
}
