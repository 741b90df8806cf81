/*
 * Runs MainActivity through an ActivityController and acts as a user: clicking cards and option
 * rows, answering permission prompts and dialogs, and resuming after grants. Helpers read the
 * status card's title and the description in the TextSwitcher, check a card's tick icon, and
 * advance looper time after each action so posted UI work runs. The cases cover the status card,
 * the location flow and settings shortcuts, options stored through AppUtils, the microphone flow,
 * clearing samples from the menu, and the once-per-process free-version notice.
 */
package kr.pe.designerj.airbudspopup;

import static kr.pe.designerj.airbudspopup.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.ui.PopupNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;

/** Jobs 2 to 6: the main screen as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothDevice buds;

    @Before
    public void setUp() {
        // Creates the device only; each test decides whether and when to connect it.
        buds = device("AA:BB:CC:DD:EE:01", "AirPods");
    }

    private void launch() {
        // setup() drives a new activity to resumed and visible. Each call replaces the controller
        // and activity used by the other helpers.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pass(100);
    }

    private void resume() {
        // Pausing and resuming re-enters onResume the way returning from settings does. The tests
        // rely on this to show grants made in the meantime.
        controller.pause().resume();
        pass(100);
    }

    private String title() {
        return text(activity.findViewById(R.id.card_main), R.id.text_title);
    }

    private String description() {
        final TextSwitcher switcher = activity.findViewById(R.id.text_expl);
        // The switcher holds two views. The current one is the text on screen, while the other may
        // still hold the previous text.
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    private boolean checked(int card) {
        // Only VISIBLE counts as checked; INVISIBLE and GONE both read as unchecked.
        return activity.findViewById(card).findViewById(R.id.image_check).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pass(100);
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
    }

    private void assertRequested(int code, String permission) {
        // Only the most recent request is returned, so the check must follow the click that made
        // it.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
    }

    /** The user answers the permission prompt; a grant is recorded as Android records it. */
    private void answer(int code, String permission, boolean granted) {
        // The grant is recorded before the callback runs, so any permission check made while
        // handling the result already sees it.
        if (granted) shadowOf(app()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        pass(100);
    }

    @Test
    public void statusCardFollowsPermissionsAndTheConnection() {
        launch();
        assertEquals("Deactivated", title());
        assertEquals("Grant the permissions below to use this app", description());
        assertFalse(checked(R.id.card_location) || checked(R.id.card_draw_over) || checked(R.id.card_notification));

        // Background location alone ticks the location card. The title stays Deactivated while
        // draw-over and notification access are still missing.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        resume();
        assertTrue(checked(R.id.card_location));
        assertFalse(checked(R.id.card_draw_over) || checked(R.id.card_notification));
        assertEquals("Deactivated", title());

        grantAll();
        resume();
        assertTrue(checked(R.id.card_draw_over) && checked(R.id.card_notification));
        assertEquals("Activated", title());
        assertEquals("Connect your AirPods to check availability", description());
        // The gear is fully transparent here and fully opaque once wear detection is on and
        // connected buds have reported levels.
        assertEquals(0f, activity.findViewById(R.id.image_gear).getAlpha(), 0f);

        AppUtils.setWearingDetection(true);
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        pass(1000);
        // Wear detection is on, so the signed form is shown in parentheses. Byte 7's 0x45 marks
        // only the case as charging, which gives 55%+.
        assertEquals("(L 95% / 55%+ / 35% R)", description());
        assertEquals(1f, activity.findViewById(R.id.image_gear).getAlpha(), 0f);

        final int before = overlays().size();
        click(R.id.card_main);
        // Tapping the main card adds exactly one overlay view.
        assertEquals(before + 1, overlays().size());
    }

    @Test
    public void locationCardAsksFineThenBackgroundAndTheOtherCardsOpenSettings() {
        launch();
        click(R.id.card_location);
        // Fine location is requested first, under code 0. Only after it is granted and the dialog
        // confirmed does the background request, code 3, follow.
        assertRequested(0, Manifest.permission.ACCESS_FINE_LOCATION);

        answer(0, Manifest.permission.ACCESS_FINE_LOCATION, true);
        ok();
        assertRequested(3, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // A denied background request leaves a dialog showing.
        answer(3, Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ok();

        // With the rationale flag set, the first click and OK start an activity that is discarded
        // without a check. The second click and OK lead to the app details settings.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        click(R.id.card_location);
        ok();
        shadowOf(activity).getNextStartedActivity();
        click(R.id.card_location);
        ok();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        click(R.id.card_draw_over);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.card_notification);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsPersistAndAct() {
        grantAll();
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        launch();
        // Notification 2 is the widget; switching the option off removes it and switching it back
        // on posts it again.
        assertNotNull(notification(2));
        click(R.id.layout_notification_widget_option);
        assertFalse(AppUtils.isNotificationWidgetEnabled());
        assertNull(notification(2));
        click(R.id.layout_notification_widget_option);
        assertNotNull(notification(2));

        click(R.id.layout_3gen_image_option);
        assertTrue(AppUtils.isGenImage());
        // The two image options exclude each other: choosing pro clears the other setting and
        // unticks its box.
        click(R.id.layout_pro_image_option);
        assertTrue(AppUtils.isProImage());
        assertFalse(AppUtils.isGenImage());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_3gen_image)).isChecked());

        click(R.id.layout_dark_theme_option);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(1, true);
        ok();
        assertEquals(2, AppUtils.getDarkThemeType());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_dark_theme)).isChecked());
        click(R.id.layout_dark_theme_option);
        assertEquals(0, AppUtils.getDarkThemeType());

        // Wear detection stays off until the dialog's OK confirms it, and only then does the wear
        // scan start.
        click(R.id.layout_wearing_detection_option);
        assertFalse(AppUtils.isWearingDetectionEnabled());
        ok();
        assertTrue(AppUtils.isWearingDetectionEnabled());
        assertTrue(ApplicationClass.getMainService().isWearScanning());
        click(R.id.layout_wearing_detection_option);
        assertFalse(ApplicationClass.getMainService().isWearScanning());

        ((SeekBar) activity.findViewById(R.id.seek_bar_mic_gain)).setProgress(30);
        assertEquals(50, AppUtils.getMicGain());
        assertEquals(View.GONE, activity.findViewById(R.id.visible_layout_read_caller_option).getVisibility());
    }

    @Test
    public void micListenAsksForTheMicrophoneAndItsGrantStartsListening() throws InterruptedException {
        // The device is made to report a microphone before the option is clicked.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        grantAll();
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        launch();
        click(R.id.layout_mic_listen_option);
        assertRequested(1, Manifest.permission.RECORD_AUDIO);

        // The grant alone starts listening and ticks the box, without a second click.
        answer(1, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(MainService.isMicActive());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_mic_listen)).isChecked());

        click(R.id.image_voice_focus);
        assertTrue(AppUtils.isVoiceFocusEnabled());
        // Must run last, so the listening threads started by the grant end within this test.
        stopListening();
    }

    @Test
    public void clearScanLogEmptiesBothHistories() {
        grantAll();
        launch();
        a2dp(buds, BluetoothA2dp.STATE_CONNECTED);
        hear(advert(buds, -50, 0x20, 0x39, 0x45));
        assertEquals("L 95% / 55% / 35% R", PopupNotifier.buildStatusText(SampleHistory.snapshot()));

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill. Selecting the clear
        // item must leave the snapshot empty.
        final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.card_main)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_clear_scan_log));
        assertEquals(" ... ", PopupNotifier.buildStatusText(SampleHistory.snapshot()));
    }

    @Test
    public void freeVersionNoticeShowsOncePerProcessAndOpensItsDetails() {
        launch();
        // No free package is installed yet, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        final PackageInfo free = new PackageInfo();
        free.packageName = "kr.pe.designerj.airbudspopup.free";
        free.applicationInfo = new ApplicationInfo();
        free.applicationInfo.packageName = free.packageName;
        shadowOf(app().getPackageManager()).installPackage(free);
        launch();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ok();
        final Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details intent targets the free package, not this app.
        assertEquals("package:kr.pe.designerj.airbudspopup.free", details.getDataString());

        launch();
        // A third launch in the same process shows no new dialog, so the earlier one is still the
        // latest.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
