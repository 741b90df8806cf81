/*
 * Turns one Bluetooth LE scan result into an immutable snapshot of bud and case battery levels,
 * charging flags, signal strength and receive time. parse is the only way to build one. It returns
 * null when the scan record or the 0x4c manufacturer data is missing, or when that data is shorter
 * than eight bytes. Callers read the fields through package-private getters.
 */
package kr.pe.designerj.airbudspopup.core;

import android.bluetooth.le.ScanResult;

import java.util.Locale;

public class BudsSample
{
    // Maps a 4-bit battery value to a percentage; -1 for values without a level
    private static final int[] levelTable = {5, 15, 25, 35, 45, 55, 65, 75, 85, 95, 100, -1, -1, -1, -1, -1, -1};
    /**
     * Receive time from ScanResult.getTimestampNanos, on the elapsed-realtime clock that
     * SampleHistory compares against.
     */
    private final long timestampNanos;
    private final String address;
    /**
     * Percent from levelTable, or -1; primary and secondary are the two buds after the swap in
     * parse.
     */
    private final int primaryLevel;
    private final int caseLevel;
    private final int secondaryLevel;
    private final int rssi;

    private final boolean primaryCharging;
    private final boolean caseCharging;
    private final boolean secondaryCharging;

    private BudsSample(long timestampNanos, String address, int primaryLevel, int caseLevel, int secondaryLevel, int rssi,
                       boolean primaryCharging, boolean caseCharging, boolean secondaryCharging)
    {
        this.timestampNanos = timestampNanos;
        this.address = address;
        this.primaryLevel = primaryLevel;
        this.caseLevel = caseLevel;
        this.secondaryLevel = secondaryLevel;
        this.rssi = rssi;

        this.primaryCharging = primaryCharging;
        this.caseCharging = caseCharging;
        this.secondaryCharging = secondaryCharging;
    }

    // Reads manufacturer data (id 0x4c): levels in the nibbles of bytes 6 and 7, charging flags in byte 7,
    // bit 0x20 of byte 5 decides which bud comes first.
    public static BudsSample parse(ScanResult r)
    {
        if (r == null || r.getScanRecord() == null)
        {
            return null;
        }

        byte[] v = r.getScanRecord().getManufacturerSpecificData(0x4c);
        if (v == null || v.length < 8)
        {
            return null;
        }

        // Example: v[5]=0x00 clears the bit, so swap is true. With v[6]=0x37, the low nibble 7
        // gives level1=75 and the high nibble 3 gives level2=35, so primary=35 and secondary=75.
        boolean swap = (v[5] & 0x20) == 0;

        int level1 = levelTable[(v[6] & 0x0f)];
        // The mask after the shift drops the sign bits that a negative byte carries into the int,
        // keeping the index in 0..15.
        int level2 = levelTable[(v[6] >> 4 & 0x0f)];
        // The case level uses only the low nibble of byte 7, because its upper bits hold the
        // charging flags read below.
        int level3 = levelTable[(v[7] & 0x0f)];

        int primaryLevel = swap ? level2 : level1;
        int secondaryLevel = swap ? level1 : level2;

        // Example: v[7]=0x52 sets 0x10 and 0x40, so bud one and the case report charging, and its
        // low nibble 2 gave a case level of 25.
        boolean charging1 = (v[7] & 0x10) != 0;
        boolean charging2 = (v[7] & 0x20) != 0;
        boolean charging3 = (v[7] & 0x40) != 0;

        // Charging flags follow the same swap as the levels, so each flag stays paired with its
        // bud.
        boolean primaryCharging = swap ? charging2 : charging1;
        boolean secondaryCharging = swap ? charging1 : charging2;
        return new BudsSample(r.getTimestampNanos(), r.getDevice().getAddress(),
                primaryLevel, level3, secondaryLevel, r.getRssi(), primaryCharging, charging3, secondaryCharging);
    }

    String getAddress()
    {
        return address;
    }

    int getCaseLevel()
    {
        return caseLevel;
    }

    int getPrimaryLevel()
    {
        return primaryLevel;
    }

    int getSecondaryLevel()
    {
        return secondaryLevel;
    }

    boolean isCaseCharging()
    {
        return caseCharging;
    }

    boolean isPrimaryCharging()
    {
        return primaryCharging;
    }

    boolean isSecondaryCharging()
    {
        return secondaryCharging;
    }

    int getRssi()
    {
        return rssi;
    }

    long getTimestampNanos()
    {
        return timestampNanos;
    }

    @Override
    public String toString()
    {
        // Unknown levels print as -1%.
        return "[" + address +
                        "] L " + String.format(Locale.US, "%2d%%", primaryLevel) +
                 " / " + String.format(Locale.US, "%2d%%", caseLevel) +
                 " / " + String.format(Locale.US, "%2d%%", secondaryLevel) +
                 " R / rssi=" + String.format(Locale.US, "%4d", rssi) +
                 " / " + timestampNanos;
    }
}
