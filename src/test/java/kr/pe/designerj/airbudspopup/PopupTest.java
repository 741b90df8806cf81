/*
 * Checks the battery overlay popup in two cases. After a connection it waits until an
 * advertisement with levels is heard, then shows the name, levels, colours and charging icons, and
 * leaves after ten seconds. Opened straight from the service, it shows at once and takes its
 * images, title colour and a location warning from the settings, and a tap closes it. Time is
 * simulated and moved forward by pass.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Job 9: the battery overlay popup, from a connection (setup) or from the main card (at once). */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private BluetoothDevice buds;

    @Before
    public void setUp() {
        grantAll();
        AppUtils.setNotificationWidget(false);
        // GPS is on by default so the location warning stays hidden; the second test turns it off
        // to show the warning.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        buds = device("AA:BB:CC:DD:EE:01", "AirPods");
    }

    @Test
    public void setupPopupWaitsForLevelsShowsThemAndGoesAfterTenSeconds() {
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        pass(100);
        // A connection alone shows nothing; the popup waits for battery levels.
        assertTrue(overlays().isEmpty());

        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        pass(1000);
        assertEquals(1, overlays().size());
        final View popup = overlays().get(0);
        assertEquals("AirPods connected", text(popup, R.id.text_title));
        assertEquals("L  95%", text(popup, R.id.text_left));
        assertEquals("55%", text(popup, R.id.text_case));
        assertEquals("35%  R", text(popup, R.id.text_right));
        // The right level of 35% is drawn in red, while the left at 95% uses the dark accent.
        assertEquals(ContextCompat.getColor(app(), R.color.colorAccentRed),
                ((TextView) popup.findViewById(R.id.text_right)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app(), R.color.colorAccentDark),
                ((TextView) popup.findViewById(R.id.text_left)).getCurrentTextColor());
        // Only the case is expected to show as charging for this advertisement.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.image_charging_case).getVisibility());
        assertNotEquals(View.VISIBLE, popup.findViewById(R.id.image_charging_left).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layout_text_battery).getVisibility());

        // Ten more seconds of simulated time remove the popup.
        pass(10000);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void imageOptionThemeAndLocationShapeThePopupAndATapDismissesIt() {
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        AppUtils.setProImage(true);
        AppUtils.setDarkThemeType(3);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // Shown directly without any advertisement heard, so the battery text is expected to be
        // gone below.
        ApplicationClass.getMainService().showBatteryPopup();
        pass(1000);
        // Taking the last overlay checks the one just opened even if another is already showing.
        final View popup = overlays().get(overlays().size() - 1);
        // With the pro image option, the left slot is expected to use the pro right-bud drawable.
        assertEquals(R.drawable.design_pro_right,
                shadowOf(((ImageView) popup.findViewById(R.id.image_left)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.design_pro_case,
                shadowOf(((ImageView) popup.findViewById(R.id.image_case)).getDrawable()).getCreatedFromResId());
        // Dark theme type 3 gives a white title.
        assertEquals(0xFFFFFFFF, ((TextView) popup.findViewById(R.id.text_title)).getCurrentTextColor());
        assertEquals(View.GONE, popup.findViewById(R.id.layout_text_battery).getVisibility());
        // With GPS off, the location warning is shown.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layout_location_service_warning).getVisibility());

        // A tap on the popup window dismisses it within a second.
        popup.findViewById(R.id.layout_popup_window).performClick();
        pass(1000);
        assertFalse(overlays().contains(popup));
    }
}
