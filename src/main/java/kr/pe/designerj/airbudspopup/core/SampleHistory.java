/*
 * Keeps a shared, newest-first list of parsed scan samples and turns it into one set of battery
 * levels. Scans feed add. snapshot prunes entries older than a minute and picks the address with
 * the strongest signal among samples from the last three seconds. It then takes levels and
 * charging flags from that address's samples, fills gaps from BatteryHistory and records the
 * result there. Every method locks the list, and snapshot can call prune and findNearestAddress
 * while holding it because Java monitors are reentrant.
 */
package kr.pe.designerj.airbudspopup.core;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;

public class SampleHistory
{
    private static final long eqWindowNanos = 3_000_000_000L;
    private static final long maxAgeNanos = 60_000_000_000L; // 1min

    /**
     * Newest sample first, since add uses addFirst; prune and findNearestAddress rely on this
     * order.
     */
    private static final LinkedList<BudsSample> samples = new LinkedList<>();

    public static void clear()
    {
        synchronized (samples)
        {
            samples.clear();
        }
    }

    private static void prune()
    {
        synchronized (samples)
        {
            int start = samples.size();
            long now = SystemClock.elapsedRealtimeNanos();

            // Walks from the oldest end and stops at the first sample within a minute, since
            // everything nearer the front is newer.
            for (Iterator<BudsSample> iter = samples.descendingIterator(); iter.hasNext(); )
            {
                BudsSample s = iter.next();
                if (now - s.getTimestampNanos() > maxAgeNanos)
                    iter.remove();
                else
                    break;
            }

            int end = samples.size();
        }
    }

    private static String findNearestAddress()
    {
        synchronized (samples)
        {
            // The first sample in the window replaces this value regardless, through the addr ==
            // null test.
            int bestRssi = -127;
            String addr = null;

            long now = SystemClock.elapsedRealtimeNanos();

            for (BudsSample s : samples)
            {
                // Samples are newest first, so the first one older than three seconds ends the
                // search; an empty or stale list returns null.
                if (now - s.getTimestampNanos() > eqWindowNanos)
                    break;

                // Strictly greater, so on equal RSSI the newer sample's address wins. Example: -60
                // then -55 within the window picks the -55 address.
                if (addr == null || s.getRssi() > bestRssi)
                {
                    addr = s.getAddress();
                    bestRssi = s.getRssi();
                }
            }

            return addr;
        }
    }

    public static BatteryLevels snapshot()
    {
        synchronized (samples)
        {
            BatteryLevels bl = new BatteryLevels();

            prune();

            // take levels from the samples of the strongest recent device
            String addr = findNearestAddress();
            if (addr != null)
            {
                boolean firstOfAddr = true;

                // Each level comes from the newest sample of this address that reports it. The
                // charging flags come from the newest sample only.
                for (BudsSample s : samples)
                {
                    // Case-insensitive, so the same address in differing letter case counts as one
                    // device.
                    if (!addr.equalsIgnoreCase(s.getAddress()))
                        continue;

                    if (firstOfAddr)
                    {
                        firstOfAddr = false;

                        bl.leftCharging = s.isPrimaryCharging();
                        bl.caseCharging = s.isCaseCharging();
                        bl.rightCharging = s.isSecondaryCharging();
                    }

                    // Example: the newest sample has left -1 and right 80, and an older one has
                    // left 70. The result is left 70 and right 80, with flags from the newest.
                    if (bl.leftBattery == -1 && s.getPrimaryLevel() != -1)
                        bl.leftBattery = s.getPrimaryLevel();

                    if (bl.caseBattery == -1 && s.getCaseLevel() != -1)
                        bl.caseBattery = s.getCaseLevel();

                    if (bl.rightBattery == -1 && s.getSecondaryLevel() != -1)
                        bl.rightBattery = s.getSecondaryLevel();

                    if (bl.hasAllLevels())
                        break;
                }
            }

            // fill missing levels from the stored history
            if (!bl.hasAllLevels())
            {
                // Only slots still at -1 are filled, so a level seen in the current samples always
                // wins over history.
                BatteryLevels lastSeen = BatteryHistory.mergeLatest();
                if (bl.leftBattery == -1)   bl.leftBattery = lastSeen.leftBattery;
                if (bl.caseBattery == -1)   bl.caseBattery = lastSeen.caseBattery;
                if (bl.rightBattery == -1)  bl.rightBattery = lastSeen.rightBattery;
            }

            // A result with no level at all is returned but not stored.
            if (!bl.hasNoLevels())
                BatteryHistory.add(bl);

            return bl;
        }
    }

    public static void add(BudsSample sample)
    {
        synchronized (samples)
        {
            // Prepends without pruning; old entries are removed only when snapshot runs.
            samples.addFirst(sample);
        }
    }
}
