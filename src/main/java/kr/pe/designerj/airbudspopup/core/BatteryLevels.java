/*
 * Holds one reading of left, case and right battery levels with their charging flags, using -1 for
 * an unknown level. Helpers test whether all or none of the levels are known, whether an earbud is
 * low, and whether charging should be shown. The charging test also requires the main service to
 * report a device name.
 */
package kr.pe.designerj.airbudspopup.core;

import java.util.Locale;

import kr.pe.designerj.airbudspopup.ApplicationClass;

public class BatteryLevels {
    public int leftBattery = -1;
    public int caseBattery = -1;
    public int rightBattery = -1;
    public boolean leftCharging = false;
    public boolean caseCharging = false;
    public boolean rightCharging = false;

    /**
     * Package-private, so instances are created inside this package. Every level starts at -1 and
     * every flag at false.
     */
    BatteryLevels() {
    }

    private static boolean isServiceReady() {
        // getMainService is called twice. A null service short-circuits before the name is read.
        return (ApplicationClass.getMainService() != null) && (ApplicationClass.getMainService().getAirBudsName() != null);
    }

    // Charging shown: not fully charged AND charging AND service has a device name.
    public boolean isCaseCharging() { return this.caseBattery != 100 && this.caseCharging && isServiceReady(); }
    public boolean isLeftCharging() { return this.leftBattery != 100 && this.leftCharging && isServiceReady(); }
    public boolean isRightCharging() { return this.rightBattery != 100 && this.rightCharging && isServiceReady(); }

    public boolean hasAllLevels() {
        return (this.leftBattery != -1) && (this.caseBattery != -1) && (this.rightBattery != -1);
    }

    public boolean hasNoLevels() {
        return (this.leftBattery == -1) && (this.caseBattery == -1) && (this.rightBattery == -1);
    }

    /**
     * True when the left or right level is known and at most 35. The case level is not consulted.
     */
    public boolean hasLowBattery() {
        if (this.leftBattery == -1 || this.leftBattery > 35) {
            if (this.rightBattery == -1 || this.rightBattery > 35) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%2d / %2d / %2d", leftBattery, caseBattery, rightBattery);
    }
}
