/*
 * Builds advertisements and either hands them to the app's active LE scans or parses them with
 * BudsSample and adds them to SampleHistory directly. The merged levels from
 * SampleHistory.snapshot are then rendered with PopupNotifier. setUp connects the buds so that a
 * battery scan exists for hear to reach. The cases cover byte 5 swapping sides, charging marks,
 * short or foreign records, the strongest device within a window, and filling missing levels from
 * earlier samples.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.BudsSample;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.ui.PopupNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 8: advertisements heard by BatteryScanner become levels through BudsSample and the histories. */
@RunWith(RobolectricTestRunner.class)
public class BatteryDecodingTest {

    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        AppUtils.setNotificationWidget(false);
        buds = device("AA:BB:CC:DD:EE:01", "AirPods");
        // The connection starts the battery scan. Without it, hear would find no active scan and
        // nothing would be recorded.
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
    }

    private static String status() {
        return PopupNotifier.buildStatusText(SampleHistory.snapshot());
    }

    @Test
    public void heardAdvertisementGivesLevels() {
        // With byte 5 at 0x20, the asserted text puts byte 6's low nibble 9 on the left (95%) and
        // its high nibble 3 on the right (35%). Byte 7's low nibble 5 gives the case 55%, and its
        // high nibble 4 marks only the case as charging.
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        final BatteryLevels levels = SampleHistory.snapshot();
        assertEquals("L 95% / 55% / 35% R", PopupNotifier.buildStatusText(levels));
        assertTrue(levels.isCaseCharging());
        assertFalse(levels.isLeftCharging());
        assertFalse(levels.isRightCharging());
    }

    @Test
    public void byte5OrdersTheBudsAndTheirChargingFlags() {
        // Byte 5 at 0x00 swaps the sides, so the same byte 6 now reads left 35% and right 95%.
        // Byte 7's high nibble 1 now marks the right bud charging, while under 0x20 it marks the
        // left.
        SampleHistory.add(BudsSample.parse(advert(buds, -50, 0x00, 0x39, 0x15)));
        final BatteryLevels levels = SampleHistory.snapshot();
        assertEquals("L 35% / 55% / 95% R", PopupNotifier.buildStatusText(levels));
        assertFalse(levels.isLeftCharging());
        assertTrue(levels.isRightCharging());
    }

    @Test
    public void statusTextMarksChargingPartsAndSkipsMissingOnes() {
        // In 0xF7 the high nibble F leaves the right level out, so the text stops after the case
        // and drops the R. The left nibble 7 gives 75%, with a charging sign from byte 7's high
        // nibble 1.
        SampleHistory.add(BudsSample.parse(advert(buds, -50, 0x20, 0xF7, 0x13)));
        assertEquals("L 75%+ / 35%", PopupNotifier.buildStatusTextWithSigns(SampleHistory.snapshot(), true));

        // Byte 7's high nibble 7 sets all three charging bits. The left nibble A shows as 100%
        // without a sign, while the case (1, 15%) and the right (5, 55%) carry one.
        SampleHistory.add(BudsSample.parse(advert(buds, -50, 0x20, 0x5A, 0x71)));
        assertEquals("L 100% / 15%+ / 55%+ R", PopupNotifier.buildStatusTextWithSigns(SampleHistory.snapshot(), true));
    }

    @Test
    public void shortOrForeignDataChangesNothing() {
        // The length byte 10 ends the record after byte 6, so byte 7 is missing and parse returns
        // null.
        final byte[] shortRecord = {10, (byte) 0xFF, 0x4C, 0x00, 0x07, 0x19, 0x01, 0x0E, 0x20, 0x20, 0x39};
        final ScanResult shortResult = new ScanResult(buds, ScanRecord.parseFromBytes(shortRecord), -40,
                SystemClock.elapsedRealtimeNanos());
        assertNull(BudsSample.parse(shortResult));
        hear(shortResult);
        // Same layout at full length, but the company id is 0x06 instead of 0x4C, so nothing from
        // it may reach the history.
        final byte[] otherCompany = {11, (byte) 0xFF, 0x06, 0x00, 0x07, 0x19, 0x01, 0x0E, 0x20, 0x20, 0x39, 0x45};
        hear(new ScanResult(buds, ScanRecord.parseFromBytes(otherCompany), -40, SystemClock.elapsedRealtimeNanos()));
        // " ... " is the text for an empty snapshot, which proves that neither record was stored.
        assertEquals(" ... ", status());
    }

    @Test
    public void strongestDeviceHeardInThreeSecondsWins() {
        final BluetoothDevice other = device("AA:BB:CC:DD:EE:02", "AirPods");
        // The weaker device (-70) is heard first and the stronger one (-40) second, and the
        // stronger one's levels are shown.
        hear(advert(other, -70, 0x20, 0x11, 0x01));
        hear(advert(buds, -40, 0x20, 0x99, 0x09));
        assertEquals("L 95% / 95% / 95% R", status());

        // After 4 s the stronger sample has dropped out of the 3 s window, so the weaker device's
        // newer sample is the only one left.
        pass(4000);
        hear(advert(other, -70, 0x20, 0x11, 0x01));
        assertEquals("L 15% / 15% / 15% R", status());
    }

    @Test
    public void missingLevelsAreFilledFromTheLastFiveMinutes() {
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        assertEquals("L 95% / 55% / 35% R", status());

        // After 61 s, 0xF8 gives left 8 (85%) and an absent right, and byte 7's 0x0F gives an
        // absent case. The right and case are filled from the first sample.
        pass(61000);
        hear(advert(buds, -50, 0x20, 0xF8, 0x0F));
        assertEquals("L 85% / 55% / 35% R", status());

        // The clock is now 362 s after the first sample and 301 s after the second, so both are
        // older than five minutes. Only the new left level remains.
        pass(301000);
        SampleHistory.add(BudsSample.parse(advert(buds, -50, 0x20, 0xF8, 0x0F)));
        assertEquals("L 85%", status());
    }
}
