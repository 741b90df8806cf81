package kr.pe.designerj.airbudspopup.core;

import java.util.Locale;

import kr.pe.designerj.airbudspopup.ApplicationClass;

/**
 * Latest known battery level per part, with -1 meaning no reading yet. The fields are public and
 * are filled in directly by BatteryHistory.mergeLatest. SampleHistory puts the case in rightBattery
 * and rightSeen and the right bud in caseBattery and caseSeen, and every reader shows them in that
 * order: "L left / case / right R".
 */
public class BatteryLevels {
    public int leftBattery = -1;
    public int rightBattery = -1;
    public int caseBattery = -1;
    public boolean leftSeen = false;
    public boolean rightSeen = false;
    public boolean caseSeen = false;

    /**
     * Package-private, so instances are only created inside the core package.
     */
    BatteryLevels() {
    }

    private static boolean isServiceReady() {
        return (ApplicationClass.getMainService() != null) && (ApplicationClass.getMainService().getAirBudsName() != null);
    }

    // Usability: not fully charged AND seen AND service has a device name.
    public boolean isRightUsable() { return this.rightBattery != 100 && this.rightSeen && isServiceReady(); }
    public boolean isLeftUsable() { return this.leftBattery != 100 && this.leftSeen && isServiceReady(); }
    public boolean isCaseUsable() { return this.caseBattery != 100 && this.caseSeen && isServiceReady(); }

    public boolean hasAllLevels() {
        return (this.leftBattery != -1) && (this.rightBattery != -1) && (this.caseBattery != -1);
    }

    public boolean hasNoLevels() {
        return (this.leftBattery == -1) && (this.rightBattery == -1) && (this.caseBattery == -1);
    }

    /**
     * True when the left or case level is known and at most 35. The right level is not consulted.
     */
    public boolean hasLowBattery() {
        if (this.leftBattery == -1 || this.leftBattery > 35) {
            if (this.caseBattery == -1 || this.caseBattery > 35) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Each level is padded to two characters, so a missing reading prints as "-1".
        return String.format(Locale.US, "%2d / %2d / %2d", leftBattery, rightBattery, caseBattery);
    }
}
