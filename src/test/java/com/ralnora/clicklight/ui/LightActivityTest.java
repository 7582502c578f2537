/*
 * Drives the main screen through its views, dialogs and menu, with AndroidHost running
 * LightService and IabService behind it, and checks what lands in the ls_settings preferences, on
 * screen and in the services. open starts LightService before the activity so that its bind finds
 * a binder, then settles. Every click is followed by settle, so that dialogs, binder messages and
 * premium checks finish before any assert. Dialog fragments are found by tag, using their class's
 * simple name. Tests that plant an owned purchase in BillingStore consume it in finally.
 */
package com.ralnora.clicklight.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.ralnora.clicklight.AndroidHost;
import com.ralnora.clicklight.R;
import com.ralnora.clicklight.services.IabService;
import com.ralnora.clicklight.services.LightService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.ralnora.clicklight.AndroidHost.torch;
import static com.ralnora.clicklight.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen driven as a user drives it, the services joined through AndroidHost.
 */
@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

    /**
     * Shared and never modified: tests that add extras copy it first with new Intent(LAUNCH).
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * Starting LightService with this action toggles the light, and AndroidHost delivers it
     * because it carries an action.
     */
    private static final String TOGGLE = "ClickLight.LightService.ToggleLight";
    private static final Class<?> WARNING = WarningDialogFragment.class, UNLOCK = UnlockDialogFragment.class;

    private AndroidHost host;
    private SharedPreferences ls;
    private LightActivity activity;

    @Before
    public void setUp() {
        host = new AndroidHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        ls = host.app.getSharedPreferences("ls_settings", Context.MODE_PRIVATE);
    }

    private void open(Intent intent) {
        // Only the first open creates the service, so a test that started it already keeps that
        // instance.
        if (host.lightService == null) {
            host.startLightService();
        }
        activity = Robolectric.buildActivity(LightActivity.class, intent).setup().get();
        host.settle();
    }

    private void click(View view) {
        view.performClick();
        host.settle();
    }

    private void tap(int id) {
        click(activity.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) activity.findViewById(id)).isChecked();
    }

    private int bulb() {
        // The resource id the bulb's drawable was created from, compared against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(imageView_bulb)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog dialog(Class<?> type) {
        // Returns null when no fragment has that tag, which lets callers assert that a dialog is
        // absent.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    private void assertShows(Class<?> type, int message) {
        assertEquals(activity.getString(message),
                ((TextView) dialog(type).findViewById(android.R.id.message)).getText().toString());
    }

    private void press(Class<?> type, int button) {
        click(dialog(type).getButton(button));
    }

    /** Taps the setting, types the value into the dialog that opens and presses its Set button. */
    private void enter(int setting, Class<?> type, int field, String value) {
        // Expects the tap to open the dialog; if it does not, dialog returns null and the next
        // line throws NullPointerException.
        tap(setting);
        ((EditText) dialog(type).findViewById(field)).setText(value);
        press(type, BUTTON_POSITIVE);
    }

    private void choose(int setting, int button) {
        tap(setting);
        // Presses one button of the five-way choice dialog; the callers check which value that
        // button stores.
        click(dialog(FiveButtonChoiceDialogFragment.class).findViewById(button));
    }

    private void optOut() {
        // Ticks do-not-show-again before confirming, so the same warning stays hidden afterwards.
        dialog(WARNING).findViewById(checkBox_do_not_show_again).performClick();
        press(WARNING, BUTTON_POSITIVE);
    }

    private boolean unlockInMenu() {
        // A fresh RoboMenu is filled on every call, so the result follows the activity's current
        // unlock state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(menu_unlock).isVisible();
    }

    @Test
    public void openShowsLightStateAndStoredSettings() {
        // The settings are stored before the screen opens, so it shows them as soon as it is
        // created.
        ls.edit().putInt("clickCount", 2).putFloat("clickDelay", 1.5f).putBoolean("vibrate", false)
                .putInt("notificationPriority", 1).commit();
        // The widget turns the light on before the screen opens.
        host.startLightService();
        // With the camera granted, this start turns the light on before the screen exists.
        host.app.startService(new Intent(host.app, LightService.class).setAction(TOGGLE));
        host.settle();

        activity = Robolectric.buildActivity(LightActivity.class, LAUNCH).setup().get();
        // Robolectric records the bind as a start too: one start, one bind.
        assertEquals(2, shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(LightService.class.getName())).count());
        host.settle();

        // Shown values come from the stored settings: clickCount 2 shows Double click, 1.5 is
        // shown in seconds, vibrate is off and priority 1 shows High, while double tap, with
        // nothing stored for it, shows on.
        assertEquals(R.drawable.ic_bulb_on, bulb());
        // Only the connection to LightService stays; both premium checks have unbound.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals("Presses: Double click", text(textView_click_count));
        assertEquals("Time for the presses: 1.5 s", text(textView_click_delay));
        assertTrue(checked(switch_double_tap) && !checked(switch_vibrate));
        assertEquals("Notification: High", text(textView_notification_priority));
    }

    @Test
    public void tappingTheBulbTogglesTheTorch() {
        open(LAUNCH);
        // The first tap turns the torch on and the bulb image follows; the second tap turns both
        // off.
        tap(imageView_bulb);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
        assertEquals(R.drawable.ic_bulb_on, bulb());

        tap(imageView_bulb);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
        assertEquals(R.drawable.ic_bulb_off, bulb());
    }

    @Test
    public void clickSettingsAreStoredAndShown() {
        open(LAUNCH);
        // The double-tap switch starts on, so one tap stores false.
        tap(switch_double_tap);
        assertFalse(ls.getBoolean("doubleTapEnabled", true));

        choose(textView_click_count, button_first_choice);
        assertEquals(2, ls.getInt("clickCount", 0));
        assertEquals("Presses: Double click", text(textView_click_count));

        // A double click takes 0.3 to 2 s; empty, "0" or no number keeps the old value.
        for (String typed : new String[]{"0.1", "0", "", "."}) {
            enter(textView_click_delay, ClickDelayDialogFragment.class, editText_timeout, typed);
            assertEquals(0.3f, ls.getFloat("clickDelay", 0), 0);
            assertEquals("Time for the presses: 0.3 s", text(textView_click_delay));
        }

        // A triple click takes 1 to 3 s.
        choose(textView_click_count, button_second_choice);
        assertEquals(3, ls.getInt("clickCount", 0));
        // With three presses the upper bound is 3 s, so 5 is stored as 3.
        enter(textView_click_delay, ClickDelayDialogFragment.class, editText_timeout, "5");
        assertEquals(3f, ls.getFloat("clickDelay", 0), 0);
    }

    @Test
    public void freeAutoTurnOffIsFixedAndOffersTheUpgrade() {
        // Opened from the notification after the free 2 minutes
        open(new Intent(LAUNCH).putExtra("automatic", true));
        // The automatic extra makes the screen open the unlock offer with the auto turn-off
        // message.
        assertShows(UNLOCK, R.string.dialog_unlock_auto_message);
        press(UNLOCK, BUTTON_NEGATIVE);

        // Without the unlock the switch shows on and the time shows 2 min, whatever is stored.
        assertTrue(checked(switch_auto_turn_off));
        assertEquals("Turn off after: 2 min", text(textView_auto_turn_off_time));
        // Tapping either control shows the unlock offer with the general message instead of
        // changing anything; declining closes it, which the null check on the next round confirms.
        for (int id : new int[]{switch_auto_turn_off, textView_auto_turn_off_time}) {
            assertNull(dialog(UNLOCK));
            tap(id);
            assertShows(UNLOCK, R.string.dialog_unlock_message);
            press(UNLOCK, BUTTON_NEGATIVE);
        }
        assertTrue(checked(switch_auto_turn_off));
        // Neither locked setting is ever written.
        assertFalse(ls.contains("autoTurnOff") || ls.contains("autoTurnOffTime"));
    }

    @Test
    public void vibrationSettingsAreStoredAndDurationClamped() {
        open(LAUNCH);
        // All three switches start on, so one tap each stores false.
        tap(switch_vibrate);
        tap(switch_vibrate_except_off);
        tap(switch_vibrate_except_silent);
        assertFalse(ls.getBoolean("vibrate", true) || ls.getBoolean("vibrateExceptOff", true)
                || ls.getBoolean("vibrateExceptSilent", true));

        // The duration is clamped to the range 0.1 to 2 s: 5 becomes 2 and is shown as 2.0 s, 0
        // becomes 0.1, and a lone dot still reads 0.1.
        enter(textView_vibration_duration, VibrationDurationDialogFragment.class, editText_vibration_duration, "5");
        assertEquals(2f, ls.getFloat("vibrationDuration", 0), 0);
        assertEquals("Vibration: 2.0 s", text(textView_vibration_duration));
        enter(textView_vibration_duration, VibrationDurationDialogFragment.class, editText_vibration_duration, "0");
        assertEquals(0.1f, ls.getFloat("vibrationDuration", 0), 0);
        enter(textView_vibration_duration, VibrationDurationDialogFragment.class, editText_vibration_duration, ".");
        assertEquals(0.1f, ls.getFloat("vibrationDuration", 0), 0);
    }

    @Test
    public void proximitySettingsAreStoredAndWarnUntilOptedOut() {
        open(LAUNCH);
        // Turning proximity on shows the warning; after opting out, turning it off and on again
        // shows none.
        tap(switch_proximity);
        assertTrue(ls.getBoolean("turnOffByProximity", false));
        assertShows(WARNING, R.string.dialog_warning_proximity);
        optOut();

        tap(switch_proximity);
        assertFalse(ls.getBoolean("turnOffByProximity", true));
        tap(switch_proximity);
        assertNull(dialog(WARNING));

        tap(switch_proximity_except_charging);
        assertFalse(ls.getBoolean("turnOffByProximityExceptCharging", true));
        // Stored under ProximityTimeout, capital P, and shown in seconds.
        enter(textView_proximity_timeout, ProximityTimeoutDialogFragment.class, editText_proximity_timeout, "30");
        assertEquals(30, ls.getInt("ProximityTimeout", 0));
        assertEquals("Covered for: 30 s", text(textView_proximity_timeout));
    }

    @Test
    public void callSettingAndNotificationPriority() {
        open(LAUNCH);
        tap(switch_ignore_in_call);
        assertFalse(ls.getBoolean("ignoreInCall", true));

        // The second choice stores priority 1, and the service's notification under id 1 moves to
        // a high-importance channel.
        choose(textView_notification_priority, button_second_choice);
        assertEquals(1, ls.getInt("notificationPriority", 0));
        assertEquals("Notification: High", text(textView_notification_priority));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        String channel = shadowOf(manager).getNotification(1).getChannelId();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel).getImportance());
    }

    @Test
    public void declinedPurchaseUnlocksNothingAndUnbinds() {
        open(LAUNCH);
        // Another client of IabService, hearing what it answers
        List<Integer> replies = new ArrayList<>();
        // Replies are handled on the main looper, and only their what codes are kept.
        Messenger probe = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what)));
        // addClient is static, so the probe hears every IabService reply until removeClient below
        // takes it off, which keeps it out of other tests.
        IabService.addClient(probe);

        // The menu's unlock item opens the offer, and its positive button starts a purchase
        // through IabService.
        shadowOf(activity).clickMenuItem(menu_unlock);
        host.settle();
        dialog(UNLOCK).getButton(BUTTON_POSITIVE).performClick();
        // Only the looper is idled, so the connection to IabService is bound but the purchase has
        // not settled, and it can be captured as the newest bound connection.
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        ServiceConnection iab = bound.get(bound.size() - 1);
        // settle then finishes the declined purchase, after which that connection is unbound.
        host.settle();
        IabService.removeClient(probe);

        // Exactly two replies, 20 and then 0, in that order.
        assertEquals(Arrays.asList(20, 0), replies);
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(iab));
        // Nothing was unlocked, so the menu still offers the unlock.
        assertTrue(unlockInMenu());
    }

    @Test
    public void ownedUnlockShowsPremiumSettingsAndLongTimeWarnsUntilOptedOut() {
        // Planted before open so that the screen's premium check finds the owned item.
        String token = BillingStore.addOwnedPurchase("buy_unlock", "buy_unlock");
        try {
            // Stored premium values that only an unlocked screen shows.
            ls.edit().putBoolean("autoTurnOff", false).putInt("autoTurnOffTime", 5).commit();
            open(LAUNCH);
            // With the unlock, the menu item is hidden and the stored off state and 5 min are
            // shown.
            assertFalse(unlockInMenu());
            assertFalse(checked(switch_auto_turn_off));
            assertEquals("Turn off after: 5 min", text(textView_auto_turn_off_time));
            // LightService's own licence checks fail here: it keeps no unlock.
            assertFalse(host.app.getSharedPreferences("ls_data", Context.MODE_PRIVATE).contains("u"));

            // One tap turns the stored false into true, and 30 minutes is accepted but brings up
            // the long-time warning.
            tap(switch_auto_turn_off);
            assertTrue(ls.getBoolean("autoTurnOff", false));
            enter(textView_auto_turn_off_time, AutoTurnOffDialogFragment.class, editText_timeout, "30");
            assertEquals(30, ls.getInt("autoTurnOffTime", 0));
            assertEquals("Turn off after: 30 min", text(textView_auto_turn_off_time));
            assertShows(WARNING, R.string.dialog_warning_long_timeout);
            optOut();

            // After opting out, 20 is stored and no warning appears.
            enter(textView_auto_turn_off_time, AutoTurnOffDialogFragment.class, editText_timeout, "20");
            assertEquals(20, ls.getInt("autoTurnOffTime", 0));
            assertNull(dialog(WARNING));
        } finally {
            BillingStore.consume(token);
        }
    }

    @Test
    public void aboutShowsVersionEmailAndPolicyLink() {
        open(LAUNCH);
        shadowOf(activity).clickMenuItem(menu_about);
        host.settle();
        // The about dialog is tagged about, not with its class name.
        Dialog about = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog();

        assertEquals("Version 1.0", ((TextView) about.findViewById(textView_version)).getText().toString());
        // Tapping the email opens a mail app through ACTION_SENDTO, read back as the next started
        // activity.
        about.findViewById(textView_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@clicklight.example", mail.getDataString());
        TextView policy = (TextView) about.findViewById(textView_privacy_policy);
        // The policy text carries its link as a URLSpan, and the first span is the one checked.
        URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
        assertEquals("https://clicklight.example/privacy", links[0].getURL());
    }

    @Test
    public void toggleWithoutCameraGrantOpensScreenThatAsksForIt() {
        // With the camera denied, the toggle opens LightActivity instead of changing the torch.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.startLightService();
        host.app.startService(new Intent(host.app, LightService.class).setAction(TOGGLE));
        host.settle();

        Intent screen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(LightActivity.class.getName(), screen.getComponent().getClassName());
        // The screen opened with that intent shows the camera warning, and confirming it requests
        // the permission.
        open(screen);
        assertShows(WARNING, R.string.dialog_message_camera_permission);
        press(WARNING, BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The screen itself gets the answer, under the code it was asked with.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
