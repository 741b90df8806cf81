package kr.pe.designerj.airbudspopup.util;

import android.content.Context;
import android.view.View;

/**
 * Stub hooks that only write a log line.
 */
public class PlaceholderHooks {

    /**
     * Neither hook reads its argument, so any value, null included, is accepted.
     */
    public static void onViewAttached(View view) {
        AppUtils.log(": null");
    }

    public static void onContextAttached(Context context) {
        AppUtils.log(": null");
    }

}
