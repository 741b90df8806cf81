package Hub;

import android.app.Activity;

/**
 * Stand-in for the outside ActivityHook that MainActivity.onCreate calls before its own setup.
 * The real hook is not served by any registry; this one leaves the activity as it is.
 */
public class ActivityHook {

    public static void Mod(Activity activity) {
    }
}
