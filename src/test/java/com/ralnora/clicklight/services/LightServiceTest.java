/*
 * Feeds LightService what the system would: screen and charger broadcasts, messages to its binder,
 * sensor events, alarm firings, call state and ringer mode. It then reads the results back from
 * the shadowed camera, vibrator, alarm manager and notifications. Each test starts the service
 * through AndroidHost and settles after every input, so broadcasts and messages reach the service
 * and its handler runs. idle moves the main looper's clock forward, which is how the tests get
 * past the service's time windows. Message codes and data keys are sent as the service reads them,
 * through send and toggle.
 */
package com.ralnora.clicklight.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingStore;
import com.ralnora.clicklight.AndroidHost;
import com.ralnora.clicklight.R;
import com.ralnora.clicklight.ui.LightActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.function.Consumer;

import static com.ralnora.clicklight.AndroidHost.torch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LightService driven as Android drives it. */
@RunWith(RobolectricTestRunner.class)
public class LightServiceTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The camera grant comes before any toggle, so a toggle reaches the torch instead of
        // opening the permission screen that LightActivityTest checks.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    }

    private void idle(long ms) {
        // idleFor moves the looper's clock forward and runs whatever falls due, so delayed posts
        // and time checks in the service see the time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Broadcasts each action 300 ms apart, as quick presses of the power button do. */
    private void screen(String... actions) {
        for (String action : actions) {
            // Settle delivers each broadcast before the 300 ms gap, so every press is handled at
            // its own time.
            host.app.sendBroadcast(new Intent(action));
            host.settle();
            idle(300);
        }
    }

    /** Sends a message to the service's binder as LightActivity does, the value under the key. */
    private void send(int what, String key, Object value) throws Exception {
        Message msg = Message.obtain(null, what);
        // A Boolean goes in with putBoolean, and any other non-null value is cast to Integer, so a
        // Long or String would throw ClassCastException; null adds no data, which is how the bare
        // codes such as the toggle are sent.
        if (value instanceof Boolean) {
            msg.getData().putBoolean(key, (Boolean) value);
        } else if (value != null) {
            msg.getData().putInt(key, (Integer) value);
        }
        // Delivery runs through the binder's handler, so settle is needed before the result can be
        // checked.
        new Messenger(host.lightService.onBind(null)).send(msg);
        host.settle();
    }

    private void toggle() throws Exception {
        send(3, null, null);
    }

    private boolean on() {
        return host.lightService.isLightOn();
    }

    private <T> T system(String name) {
        // An unchecked cast: the caller's target type picks the manager, and a wrong type fails
        // with ClassCastException at the assignment.
        return (T) host.lightService.getSystemService(name);
    }

    private long alarmDelay() {
        // Milliseconds from now to the next alarm; an alarm set at elapsed 1000 for 121000 gives
        // 120000. Unlike getNextScheduledAlarm, peekNextScheduledAlarm leaves the alarm in place.
        return shadowOf((AlarmManager) system(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime
                - SystemClock.elapsedRealtime();
    }

    @Test
    public void threePowerPressesToggleTheTorch() {
        host.startLightService().settle();
        // Past the charger guard that counts from boot
        idle(5000);

        // Off, on, off: three screen changes 300 ms apart, and only the third one turns the light
        // on.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(on());
        screen(Intent.ACTION_SCREEN_OFF);

        assertTrue(on());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
    }

    @Test
    public void pressesIgnoredInCallOrAfterChargerAndTwoToggleWithClickCountTwo() throws Exception {
        host.startLightService().settle();
        idle(5000);
        // Code 17 with clickCount 2 makes two presses enough, so each pair of broadcasts below
        // would toggle the light if nothing blocked it.
        send(17, "clickCount", 2);
        TelephonyManager phone = system(Context.TELEPHONY_SERVICE);
        // An off-hook call state makes the service ignore the pair that follows.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screen(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        assertFalse(on());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A charger connection just before the presses blocks them as well; after the 5 s idle
        // below, the same pair turns the light on.
        screen(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        assertFalse(on());

        idle(5000);
        screen(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        assertTrue(on());
    }

    @Test
    public void freeAutoTurnOffAfterTwoMinutesOffersUnlock() throws Exception {
        host.startLightService().settle();
        toggle();
        // The free auto turn-off alarm is set 120000 ms, two minutes, ahead as soon as the light
        // goes on.
        assertEquals(120000, alarmDelay());

        // Sends the alarm's PendingIntent as the system would when it falls due;
        // getNextScheduledAlarm also removes it, and settle lets the service handle the firing.
        shadowOf((AlarmManager) system(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        host.settle();

        assertFalse(on());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
        NotificationManager manager = system(Context.NOTIFICATION_SERVICE);
        // The notification under id 2 carries a content intent that reopens LightActivity with the
        // automatic extra set.
        Intent open = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(LightActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("automatic", false));
    }

    @Test
    public void proximityTurnsOffUnlessMovedAwayOrCharging() throws Exception {
        // The sensor is registered before the service starts, so the service finds it; a maximum
        // range of 5 makes 5 the far reading and 0 the near one.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        host.startLightService().settle();
        // Code 14 with true turns proximity turn-off on before the light is toggled.
        send(14, "turnOffByProximity", true);
        toggle();

        Consumer<Float> read = distance -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{distance}).build());
        // Near at 0 s, far at 5 s, near again at 6 s: the light is still on 9.9 s after the last
        // near reading and off by 10.1 s, so the timeout counts from the last near reading and
        // ends between the two.
        read.accept(0f);
        idle(5000);
        read.accept(5f);
        idle(1000);
        read.accept(0f);
        idle(9900);
        assertTrue(on());
        idle(200);
        assertFalse(on());

        // A near reading is dropped when the charger is plugged in
        toggle();
        // A near reading followed by a charger connection: 11 s later, beyond the time that turned
        // the light off above, the light is still on.
        read.accept(0f);
        screen(Intent.ACTION_POWER_CONNECTED);
        idle(11000);
        assertTrue(on());
    }

    @Test
    public void vibratesOnToggleExceptOffAndSilentWhenSet() throws Exception {
        host.startLightService().settle();
        ShadowVibrator vibrator = shadowOf((Vibrator) system(Context.VIBRATOR_SERVICE));
        toggle();
        // The first toggle turns the light on and vibrates for 300 ms.
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());

        // After 1 s the first vibration has ended, so a vibration now could only come from this
        // toggle, which turns the light off and does not vibrate.
        idle(1000);
        toggle();
        assertFalse(vibrator.isVibrating());
        ((AudioManager) system(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent, turning the light on does not vibrate either.
        toggle();
        assertFalse(vibrator.isVibrating());

        send(11, "vibrateExceptOff", false);
        send(12, "vibrateExceptSilent", false);
        // With both exceptions cleared by codes 11 and 12, this toggle turns the light off in
        // silent mode and still vibrates.
        toggle();
        assertTrue(vibrator.isVibrating());
    }

    /** Checks the status notification's text and the importance of its channel. */
    private void assertShown(int text, int importance) {
        // Reads what startForeground last posted, so each check sees the service's latest status
        // notification.
        Notification shown = shadowOf(host.lightService).getLastForegroundNotification();
        assertEquals(host.app.getString(text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(importance, ((NotificationManager) system(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shown.getChannelId()).getImportance());
    }

    @Test
    public void notificationShowsStateAtPriorityAndServiceStopsWithoutDoubleTap() throws Exception {
        host.startLightService().settle();
        // The status starts at minimum importance, code 18 with 1 raises its channel to high, and
        // the text then follows the light's state.
        assertShown(R.string.notification_light_off, NotificationManager.IMPORTANCE_MIN);
        send(18, "notificationPriority", 1);
        assertShown(R.string.notification_light_off, NotificationManager.IMPORTANCE_HIGH);
        toggle();
        assertShown(R.string.notification_light_on, NotificationManager.IMPORTANCE_HIGH);

        send(4, "doubleTapEnabled", false);
        // With double tap disabled by code 4, this toggle turns the light off, and the service
        // stops itself and leaves the foreground.
        toggle();
        assertTrue(shadowOf(host.lightService).isStoppedBySelf());
        assertTrue(shadowOf(host.lightService).isForegroundStopped());
    }

    @Test
    public void premiumCheckKeepsFreeLimitsEvenWithOwnedUnlock() throws Exception {
        // The stored settings ask for 30 minutes with auto turn-off disabled, and an unlock value
        // is planted under u in ls_data.
        host.app.getSharedPreferences("ls_settings", 0).edit().putBoolean("autoTurnOff", false)
                .putInt("autoTurnOffTime", 30).commit();
        host.app.getSharedPreferences("ls_data", 0).edit().putString("u", "forged").commit();
        host.startLightService().settle();
        // On start the service binds for its premium check and unbinds once that check is
        // answered, which leaves one unbound connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());

        // The store answers 16 now, but the licence checks fail here
        String token = BillingStore.addOwnedPurchase("buy_unlock", "buy_unlock");
        try {
            // Code 19, with no data, makes the service run its premium check again.
            send(19, null, null);
        } finally {
            BillingStore.consume(token);
        }
        // The check unbinds and clears the planted u value, and the next toggle still sets the
        // free 120000 ms alarm, not the stored 30 minutes.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertFalse(host.app.getSharedPreferences("ls_data", 0).contains("u"));
        toggle();
        assertEquals(120000, alarmDelay());
    }
}
