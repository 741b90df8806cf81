/*
 * Base for popups: it holds the Context and a package-visible showing flag that subclasses set and
 * clear, and builds a title from the name the main service reports.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.content.Context;

import java.util.Locale;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.MainService;
import kr.pe.designerj.airbudspopup.R;

public abstract class BasePopup {
    private final Context context;

    boolean showing = false;

    BasePopup(final Context context) {
        this.context = context;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Falls back to a fixed default name when the service or its name is null. Only a name equal
     * to that default, ignoring case, is put into the s_connected format string; any other name is
     * returned as it is.
     */
    static String getDeviceTitle() {
        final MainService mainService = ApplicationClass.getMainService();
        if (mainService == null) return "AirPods";

        final String airBudsName = mainService.getAirBudsName();
        if (airBudsName == null) return "AirPods";

        if (airBudsName.equalsIgnoreCase("AirPods"))
            return String.format(Locale.US, mainService.getString(R.string.s_connected), airBudsName);
        else
            return airBudsName;
    }

    Context getContext() {
        return context;
    }
}
