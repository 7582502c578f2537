/*
 * Runs a long-lived service that switches the flashlight through LightToggler and decides when to
 * do so: counted screen on/off events, a toggle action, an auto turn-off alarm and a proximity
 * timer all end in toggleLight. Settings are read from the "ls_settings" file in onCreate and
 * changed later through applyPreference, which LightServiceHandler calls for messages arriving on
 * incomingMessenger. Premium state comes from an encrypted "ls_data" store or, when it must be
 * checked, from binding IabService with a UiCommandHandler reply messenger and waiting for
 * updatePremiumState, which unbinds again. After each toggle, onLightStateChanged saves and
 * broadcasts the state, updates the widget and notification, and may stop the service.
 */
package com.ralnora.clicklight.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralnora.clicklight.R;
import com.ralnora.clicklight.ui.ClickLightWidgetProvider;
import com.ralnora.clicklight.ui.LightActivity;
import com.ralnora.clicklight.utils.EncryptedPreferences;
import com.ralnora.clicklight.utils.LightToggler;
import com.ralnora.clicklight.utils.Utils;

import static com.ralnora.clicklight.utils.Utils.logError;
import static com.ralnora.clicklight.utils.Utils.logInfo;
import static com.ralnora.clicklight.utils.Utils.logWarning;
import static com.ralnora.clicklight.utils.Utils.showNotification;

public class LightService extends Service implements LightToggler.LightStateListener {

    /**
     * Handed to bound clients in onBind; its messages reach LightServiceHandler, which calls back
     * into this service.
     */
    final Messenger incomingMessenger = new Messenger(new LightServiceHandler(this));

    /**
     * iabMessenger is non-null only between onServiceConnected and onServiceDisconnected;
     * replyMessenger is created in registerIabClient and reused so unregistering sends the same
     * messenger that was registered.
     */
    private Messenger iabMessenger = null, replyMessenger;
    private boolean iabBound;

    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    private EncryptedPreferences dataStore;
    private EncryptedPreferences.EncryptedEditor dataEditor;
    /**
     * Computed once in onCreate; premium is only granted when it equals 24, here and in
     * updatePremiumState.
     */
    private int checksum;
    private boolean activityBound;

    private AlarmManager alarmManager;
    private PendingIntent autoTurnOffIntent;
    private BroadcastReceiver screenReceiver;
    private LightToggler lightController;

    private int clickCount;
    private int clickCounter;
    private float clickDelay;
    /**
     * Both times are SystemClock.elapsedRealtime milliseconds: firstPressTime starts a run of
     * screen events and lastPowerChangeTime records the latest charger plug or unplug.
     */
    private long firstPressTime = 0;
    private long lastPowerChangeTime = 0;
    /**
     * Last screen action counted, so an immediate repeat of the same action is skipped.
     */
    private String lastScreenAction = null;
    /**
     * autoTurnOffTime is in minutes and proximityTimeout in seconds; clickDelay and
     * vibrationDuration are seconds as floats.
     */
    private int autoTurnOffTime;
    private int proximityTimeout;
    private float vibrationDuration;
    private int notificationPriority;

    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private Vibrator vibrator;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener proximityListener;

    private boolean premiumUnlocked;
    private boolean doubleTapEnabled;
    private boolean ignoreInCall;
    private boolean autoTurnOff;
    private boolean vibrate;
    private boolean vibrateExceptSilent;
    private boolean vibrateExceptOff;
    private boolean turnOffByProximity;
    private boolean turnOffByProximityExceptCharging;
    private boolean onCharger;
    private boolean inProximity;
    /**
     * Guards the sensor listener so it is registered at most once and unregistered only when
     * registered.
     */
    private boolean proximityRegistered;

    private ServiceConnection iabConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iabMessenger = new Messenger(service);
            iabBound = true;
            // Registration must come after iabBound is set, since registerIabClient does nothing
            // while it is false; the check is then requested by starting IabService with the
            // "checkIfUnlocked" action.
            registerIabClient();
            startService(new Intent(getApplicationContext(), IabService.class).setAction("checkIfUnlocked"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, registerIabClient, unregisterIabClient and unbindIabService all do
            // nothing until a new connection arrives.
            iabMessenger = null;
            iabBound = false;
        }
    };

    private void registerProximity() {
        if (!proximityRegistered) {
            logInfo("ClickLight.LightService", "Registering proximity sensor");

            sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

            proximityRegistered = true;
        }
    }

    private void unregisterProximity() {
        if (proximityRegistered) {
            logInfo("ClickLight.LightService", "Unregistering proximity sensor");

            sensorManager.unregisterListener(proximityListener);
            proximityRegistered = false;
            // Clearing inProximity means a proximity timer already posted does nothing when it
            // fires, because the runnable only toggles while inProximity is true.
            inProximity = false;
        }
    }

    /**
     * Without premium the stored values are ignored and auto turn-off is forced on with a 2 minute
     * limit; with premium the stored values apply, defaulting to on and 10 minutes, and a pending
     * alarm is cancelled if the user turned the feature off.
     */
    private void loadAutoTurnOffSettings() {

        if (premiumUnlocked) {

            autoTurnOff = settings.getBoolean("autoTurnOff", true);
            autoTurnOffTime = settings.getInt("autoTurnOffTime", 10);

            if (!autoTurnOff) {
                alarmManager.cancel(autoTurnOffIntent);
            }
        } else {
            autoTurnOff = true;
            autoTurnOffTime = 2;
        }
    }

    /**
     * Sets the alarm autoTurnOffTime minutes ahead on the elapsed-realtime clock, e.g. 10 minutes
     * gives now + 600000 ms; each branch uses the most exact call the running API level offers,
     * with setExactAndAllowWhileIdle also firing while the device idles in Doze.
     */
    private void scheduleAutoTurnOff() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + autoTurnOffTime * 60 * 1000,
                    autoTurnOffIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + autoTurnOffTime * 60 * 1000,
                    autoTurnOffIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + autoTurnOffTime * 60 * 1000,
                    autoTurnOffIntent);
        }
    }

    /**
     * BIND_AUTO_CREATE creates IabService if needed; the check continues in
     * iabConnection.onServiceConnected.
     */
    private void bindIabService() {
        logInfo("ClickLight.LightService", "Binding IAB Service");
        Intent i = new Intent(LightService.this, IabService.class);
        bindService(i, iabConnection, BIND_AUTO_CREATE);
    }

    private void registerIabClient() {
        if (iabBound) {

            // What 45 asks IabService to add replyTo as a client; its replies arrive at a
            // UiCommandHandler whose target is this service.
            Message msg = Message.obtain(null, 45, 0, 0);
            replyMessenger = new Messenger(new UiCommandHandler(LightService.this));
            msg.replyTo = replyMessenger;

            try {
                iabMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                logError("ClickLight.LightService", "Error: " + e.getMessage());
            }
        }
    }

    private void unregisterIabClient() {
        if (iabBound) {

            // What 46 asks IabService to remove the client, carrying the same replyMessenger that
            // was sent with the registration.
            Message msg = Message.obtain(null, 46, 0, 0);
            msg.replyTo = replyMessenger;

            try {
                iabMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                logError("ClickLight.LightService", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Applies one setting sent by a bound client: the value under key is read from the Bundle,
     * using the default shown when absent, stored in its field and committed synchronously to the
     * settings file, then running state that depends on it is adjusted. An unknown key changes
     * nothing but is still logged.
     */
    public void applyPreference(String key, Bundle preferences) {
        switch (key) {

            case "doubleTapEnabled":
                doubleTapEnabled = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, doubleTapEnabled).commit();
                break;

            case "clickCount":
                clickCount = preferences.getInt(key, 3);
                settingsEditor.putInt(key, clickCount).commit();
                break;

            case "autoTurnOff":
                autoTurnOff = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, autoTurnOff).commit();

                // Only acts while the light is on, since the alarm is otherwise set when the light
                // next turns on.
                if (isLightOn()) {
                    if (autoTurnOff) {
                        scheduleAutoTurnOff();
                    } else {
                        alarmManager.cancel(autoTurnOffIntent);
                    }
                }
                break;

            case "autoTurnOffTime":
                autoTurnOffTime = preferences.getInt(key, 10);
                settingsEditor.putInt(key, autoTurnOffTime).commit();

                // Cancelling and rescheduling makes the new duration count from now rather than
                // from the original turn-on.
                if (autoTurnOff && isLightOn()) {
                    alarmManager.cancel(autoTurnOffIntent);
                    scheduleAutoTurnOff();
                }
                break;

            case "clickDelay":
                clickDelay = preferences.getFloat(key, 2.0f);
                settingsEditor.putFloat(key, clickDelay).commit();
                break;

            case "ignoreInCall":
                ignoreInCall = preferences.getBoolean(key, false);
                settingsEditor.putBoolean(key, ignoreInCall).commit();
                break;

            case "vibrate":
                vibrate = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, vibrate).commit();
                break;

            case "vibrationDuration":
                vibrationDuration = preferences.getFloat(key, 0.3f);
                settingsEditor.putFloat(key, vibrationDuration).commit();
                break;

            case "vibrateExceptOff":
                vibrateExceptOff = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, vibrateExceptOff).commit();
                break;

            case "vibrateExceptSilent":
                vibrateExceptSilent = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, vibrateExceptSilent).commit();
                break;

            case "turnOffByProximity":
                turnOffByProximity = preferences.getBoolean(key, false);
                settingsEditor.putBoolean(key, turnOffByProximity).commit();

                // The sensor is listened to when the feature is on, unless the device is charging
                // and the charging exception is set; e.g. on a charger with the exception on, it
                // is unregistered.
                if (turnOffByProximity && (!onCharger || !turnOffByProximityExceptCharging)) {
                    registerProximity();
                } else {
                    unregisterProximity();
                }
                break;

            // The key keeps its capital P, matching what onCreate reads and LightServiceHandler
            // sends.
            case "ProximityTimeout":
                proximityTimeout = preferences.getInt(key, 10);
                settingsEditor.putInt(key, proximityTimeout).commit();
                break;

            case "turnOffByProximityExceptCharging":
                turnOffByProximityExceptCharging = preferences.getBoolean(key, true);
                settingsEditor.putBoolean(key, turnOffByProximityExceptCharging).commit();

                if (turnOffByProximity && turnOffByProximityExceptCharging && onCharger) {
                    unregisterProximity();
                } else if (turnOffByProximity) {
                    registerProximity();
                }
                break;

            case "notificationPriority":
                // Below Jelly Bean this key is ignored and the stored priority is left unchanged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    notificationPriority = preferences.getInt(key, -2);
                    settingsEditor.putInt(key, notificationPriority).commit();

                    // Only the idle notification is refreshed here; while the light is on, the new
                    // priority shows at the next state change.
                    if (!isLightOn()) {
                        showNotification(this, false, true, false, notificationPriority);
                    }
                }
                break;
        }

        logInfo("ClickLight.LightService", "Preference key " + key + " changed");
    }

    /**
     * If already bound, IabService is asked directly to re-check; otherwise binding starts and
     * onServiceConnected registers and requests the check. Either way the result comes back
     * through UiCommandHandler to updatePremiumState.
     */
    public void verifyPremiumState() {
        if (iabBound) {
            startService(new Intent(getApplicationContext(), IabService.class).setAction("checkIfUnlocked"));
        } else {
            bindIabService();
        }
    }

    public void updatePremiumState(boolean premium) {

        // Premium needs both a reported purchase and the checksum from onCreate equal to 24.
        premiumUnlocked = premium && checksum == (8 + 16 + 0);

        if (premiumUnlocked) {
            // On success the current time and the device UUID are stored encrypted, so onCreate
            // can restore premium without IabService; on failure, previously stored keys are
            // removed.
            dataEditor.putEncryptedLong("l", System.currentTimeMillis());
            dataEditor.putEncryptedString("u", IabService.getDeviceUuid(this));
        } else if (dataStore.contains("u")) {
            dataEditor.removeKey("l");
            dataEditor.removeKey("u");
        }

        // Committed in both branches; afterwards the auto turn-off limits are reloaded for the new
        // state and the IabService binding is released.
        dataEditor.commit();

        loadAutoTurnOffSettings();
        unbindIabService();
    }

    /**
     * Called by LightToggler after each toggle attempt with the state reached and whether it is
     * the requested one.
     */
    @Override
    public void onLightStateChanged(boolean correctStateSet, boolean newLightState) {

        // Save new light state to preferences
        settingsEditor.putBoolean("lightOn", newLightState).commit();

        logInfo("ClickLight.LightService", "onLightToggled");

        // Broadcasting lets other components follow the light state without binding to the
        // service.
        Intent intent = new Intent("ClickLight.LightService.LightStatusChanged");

        intent.putExtra("lightOn", newLightState);
        sendBroadcast(intent);

        // Provide UI feedback if light failed to toggle
        if (!correctStateSet) {

            // A failed toggle is reported to the user, and the alarm set in toggleLight is then
            // dropped.
            Toast.makeText(this, R.string.toast_error_camera, Toast.LENGTH_LONG).show();

            // Cancel auto turn off alarm if light failed to toggle
            if (autoTurnOff) {
                alarmManager.cancel(autoTurnOffIntent);
            }
        }

        // Update bulb image in app widget
        RemoteViews widgetViews = new RemoteViews(getPackageName(), R.layout.widget);
        // The widget tap starts this service with the toggle action, which onStartCommand handles;
        // request code 0 and no flags are used.
        PendingIntent startServiceIntent = PendingIntent.getService(
                this,
                0,
                new Intent(this, LightService.class)
                        .setAction("ClickLight.LightService.ToggleLight"),
                0);

        widgetViews.setOnClickPendingIntent(R.id.imageView_bulb, startServiceIntent);

        // Decide which icon to use
        if (newLightState) {
            widgetViews.setImageViewResource(R.id.imageView_bulb, R.drawable.ic_bulb_on);
        } else {
            widgetViews.setImageViewResource(R.id.imageView_bulb, R.drawable.ic_bulb_off);
        }
        try {
            ComponentName componentName = new ComponentName(this, ClickLightWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(componentName, widgetViews);
            }
        } catch (Exception e) {
            logError("ClickLight.LightService", "Could not update widget!");
        }

        // Screen events are only counted while double-tap is on, so with it off and the light off
        // the service leaves the foreground and stops itself.
        if (!newLightState && !doubleTapEnabled) {
            stopForeground(true);
            stopSelf();
        }

        // Update notification
        showNotification(this, newLightState, newLightState || doubleTapEnabled, false, notificationPriority);
    }

    public boolean isLightOn() {
        return lightController.isLightOn();
    }

    /**
     * Every toggle path ends here: the alarm and sensor are set up from the pre-toggle state
     * before lightController.toggle flips it.
     */
    public void toggleLight() {
        ensureCameraPermission();

        // The checks below see the light state from before the toggle
        if (autoTurnOff && !isLightOn()) {
            logInfo("ClickLight.LightService", "Setting auto turn off alarm");
            scheduleAutoTurnOff();
        } else if (autoTurnOff) {
            alarmManager.cancel(autoTurnOffIntent);
        }

        // Proximity listening starts with a turn-on, unless charging with the charging exception
        // set, and stops with a turn-off.
        if (turnOffByProximity && (!onCharger || !turnOffByProximityExceptCharging) && !isLightOn()) {
            registerProximity();
        } else if (turnOffByProximity) {
            unregisterProximity();
        }

        // Vibrate
        if (vibrate &&
                (!isLightOn() || !vibrateExceptOff) &&
                (!vibrateExceptSilent || audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
            // Vibrates for vibrationDuration seconds, e.g. 0.3 becomes 300 ms; it runs when
            // vibration is on, the light is turning on or vibrateExceptOff is false, and
            // vibrateExceptSilent is false or the ringer is not silent.
            vibrator.vibrate((long) (vibrationDuration * 1000));
        }

        // Toggle light
        lightController.toggle();
    }

    /**
     * Returns true below Android M or when CAMERA is granted; otherwise starts LightActivity with
     * FLAG_ACTIVITY_NEW_TASK, which is needed when starting an activity from a service, and
     * returns false.
     */
    public boolean ensureCameraPermission() {

        boolean hasCameraPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Intent launchActivityIntent = new Intent(this, LightActivity.class);
            launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchActivityIntent);

            hasCameraPermission = false;
        }
        return hasCameraPermission;
    }

    /**
     * The client is unregistered first, while iabMessenger is still set, and then the binding is
     * released; does nothing when not bound.
     */
    public void unbindIabService() {
        if (iabBound) {

            logInfo("ClickLight.LightService", "Unbinding IAB Service");

            unregisterIabClient();

            unbindService(iabConnection);
            iabBound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        logInfo("ClickLight.LightService", "Binding activity");

        // activityBound records whether a client is currently bound.
        activityBound = true;
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {

        // Both files use MODE_MULTI_PROCESS so values written by other processes are reloaded.
        settings = getApplicationContext().getSharedPreferences("ls_settings", MODE_PRIVATE | MODE_MULTI_PROCESS);
        dataStore = new EncryptedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences("ls_data", MODE_PRIVATE | MODE_MULTI_PROCESS));

        settingsEditor = settings.edit();
        dataEditor = dataStore.newEditor();

        lightController = new LightToggler(this);

        // A broadcast PendingIntent whose action screenReceiver is registered for below, so the
        // alarm arrives in onReceive.
        autoTurnOffIntent = PendingIntent.getBroadcast(this, 0, new Intent("ClickLight.LightService.AutoTurnOffAlarm"), 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Sum of four Utils results plus 16; premium requires it to equal 24.
        checksum = Utils.checkAppSignature(this) +
                16 +
                Utils.getLicenseLevel(this) +
                Utils.detectCrackingTools(this) +
                Utils.getInstalledStatus(this);

        // Premium is restored at start only when a stored UUID matches this device and the
        // checksum test holds.
        premiumUnlocked =
                dataStore.contains("u") &&
                        IabService.isDeviceUuid(this, dataStore.getString("u", "")) &&
                        checksum == (8 + 16 + 0);

        loadAutoTurnOffSettings();

        // IabService is bound when premium is not established or when IabService.isExpired reports
        // the stored check time as expired.
        if (!premiumUnlocked ||
                (dataStore.contains("l") && IabService.isExpired(dataStore.getLong("l", 0)))) {
            bindIabService();
        }

        doubleTapEnabled = settings.getBoolean("doubleTapEnabled", true);
        clickCount = settings.getInt("clickCount", 3);
        clickDelay = settings.getFloat("clickDelay", 2.0f);
        ignoreInCall = settings.getBoolean("ignoreInCall", true);

        vibrate = settings.getBoolean("vibrate", true);
        vibrationDuration = settings.getFloat("vibrationDuration", 0.3f);
        vibrateExceptOff = settings.getBoolean("vibrateExceptOff", true);
        vibrateExceptSilent = settings.getBoolean("vibrateExceptSilent", true);

        turnOffByProximity = settings.getBoolean("turnOffByProximity", false);
        proximityTimeout = settings.getInt("ProximityTimeout", 10);
        turnOffByProximityExceptCharging = settings.getBoolean("turnOffByProximityExceptCharging", true);

        // Used below Jelly Bean, where the stored priority is not read.
        notificationPriority = Notification.PRIORITY_DEFAULT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notificationPriority = settings.getInt("notificationPriority", -2);
        }

        // Initial charging state; after this it follows the power broadcasts.
        onCharger = Utils.isCharging(this);

        // Set up receiver for screen, power, alarm and toggle intents
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null && intent.getAction() != null) {

                    String intentAction = intent.getAction();

                    // Only handle double-tap when enabled and when there's no
                    // call ongoing if the user has chosen to ignore incoming calls
                    if ((intentAction.equals(Intent.ACTION_SCREEN_ON) ||
                            (intentAction.equals(Intent.ACTION_SCREEN_OFF))) &&
                            doubleTapEnabled &&
                            (!ignoreInCall || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {

                        logInfo("ClickLight.LightService", "Screen toggle: " + intentAction);

                        // Ignore an event that repeats the previous screen action
                        if (lastScreenAction != null && lastScreenAction.equals(intentAction)) {
                            return;
                        }

                        // Remembered so that, e.g., a second SCREEN_OFF with no SCREEN_ON in
                        // between is skipped.
                        lastScreenAction = intentAction;

                        long clickTime = SystemClock.elapsedRealtime();
                        // Milliseconds since the current run began and since the last charger
                        // change.
                        long timeSinceFirstPress = clickTime - firstPressTime;
                        long timeSinceLastPowerChange = clickTime - lastPowerChangeTime;

                        // Rounded to two decimals, e.g. 1234 ms logs as 1.23s.
                        logInfo("ClickLight.LightService", "Time since first press: " + Math.round(timeSinceFirstPress * 100 / 1000.0) / 100.0 + "s");

                        // Click within the delay and not right after a power change
                        if (timeSinceFirstPress < clickDelay * 1000 &&
                                timeSinceLastPowerChange > clickDelay * 1000 + 500) {

                            // An event counts toward the run when it falls within clickDelay of
                            // the first press and more than clickDelay plus 500 ms after a power
                            // change; with 2.0 s the run lasts under 2000 ms and a plug-in blocks
                            // counting for 2500 ms.
                            clickCounter++;

                            // Each screen change is one event: with clickCount 2 the second event
                            // toggles, the third is skipped and later ones toggle; with 3 the
                            // third and fifth onward toggle while the second and fourth are
                            // skipped. Any other clickCount never toggles.
                            if (clickCount == 2 && clickCounter != 3) {
                                toggleLight();

                            } else if (clickCount == 3 && clickCounter != 2 && clickCounter != 4) {
                                toggleLight();
                            }
                        } else { // Counter reset
                            // Outside the window the event starts a new run as its first click.
                            clickCounter = 1;
                            firstPressTime = SystemClock.elapsedRealtime();
                        }

                    } else if (intentAction.equals("ClickLight.LightService.AutoTurnOffAlarm")) {
                        logInfo("ClickLight.LightService", "Turn OFF alarm!");

                        // The alarm only acts if the light is still on when it fires.
                        if (lightController.isLightOn()) {
                            toggleLight();

                            // The forced 2 minute limit without premium also shows an extra
                            // notification.
                            if (!premiumUnlocked && autoTurnOffTime == 2) {
                                logInfo("ClickLight.LightService", "Light is auto-turning off after 2min without premium, launching notification");
                                showNotification(LightService.this, false, true, true, notificationPriority);
                            }

                        } else {
                            logWarning("ClickLight.LightService", "Light isn't on, this shouldn't happen!");
                        }
                    } else if (intentAction.equals("ClickLight.LightService.ToggleLight")) {

                        logInfo("ClickLight.LightService", "Receiving intent to toggle flashlight.");

                        toggleLight();

                        // Power connected or disconnected
                    } else if (intentAction.equals(Intent.ACTION_POWER_CONNECTED) ||
                            intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        logInfo("ClickLight.LightService", "Power connected or disconnected");

                        // Recording the time blocks click counting for clickDelay plus 500 ms.
                        lastPowerChangeTime = SystemClock.elapsedRealtime();
                        onCharger = intentAction.equals(Intent.ACTION_POWER_CONNECTED);

                        // Only adjusts listening while the light is on: plugging in with the
                        // charging exception stops it, and any other change resumes it.
                        if (onCharger && turnOffByProximity && turnOffByProximityExceptCharging &&
                                lightController.isLightOn()) {
                            unregisterProximity();
                        } else if (turnOffByProximity && lightController.isLightOn()) {
                            registerProximity();
                        }
                    }
                } else {
                    logError("ClickLight.LightService", "broadcastReceiver: Null intent or empty action!");
                }
            }
        };

        // Proximity sensor handler
        final Handler handler = new Handler();
        // Runs proximityTimeout seconds after the sensor reports something near, and turns the
        // light off only if it is still near and on.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                logInfo("ClickLight.LightService", "Proximity timer!");
                if (inProximity) {
                    if (lightController.isLightOn()) {
                        toggleLight();
                    } else {
                        logWarning("ClickLight.LightService", "Light isn't on, this shouldn't happen!");
                    }
                }
            }
        };

        proximityListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Do nothing
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Near means the reading is below the sensor's maximum range.
                inProximity = event.values[0] < event.sensor.getMaximumRange();
                logInfo("ClickLight.LightService", "In proximity: " + inProximity);

                if (inProximity && turnOffByProximity) {
                    // Seconds to ms: 10 becomes 10000 ms. A timer left from an earlier reading
                    // is dropped first.
                    handler.removeCallbacks(runnable);
                    // A new near reading restarts the delay from now.
                    handler.postDelayed(runnable, proximityTimeout * 1000);
                } else if (!inProximity) {
                    // Moving away cancels the pending timer.
                    handler.removeCallbacks(runnable);
                }
            }
        };

        // Register broadcast receivers
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        // Delivers autoTurnOffIntent to this receiver when the alarm fires.
        registerReceiver(screenReceiver, new IntentFilter("ClickLight.LightService.AutoTurnOffAlarm"));
        registerReceiver(screenReceiver, new IntentFilter("ClickLight.LightService.ToggleLight"));

        // Display notification
        showNotification(this, false, true, false, notificationPriority);
    }

    @Override
    public void onDestroy() {
        // Releases the light controller, then the alarm, the receiver and the proximity listener.
        lightController.shutdown();
        alarmManager.cancel(autoTurnOffIntent);
        unregisterReceiver(screenReceiver);
        unregisterProximity();

        logInfo("ClickLight.LightService", "LightService destroyed");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        logInfo("ClickLight.LightService", "Re-binding activity");

        activityBound = true;
    }

    /**
     * Handles the widget's toggle action; START_STICKY has the system recreate the service after
     * it is killed, possibly with a null intent, which the checks allow for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logInfo("ClickLight.LightService", "onStartCommand");

        if (intent != null) {
            if (intent.getAction() != null) {

                String intentAction = intent.getAction();

                if (intentAction.equals("ClickLight.LightService.ToggleLight")) {
                    toggleLight();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        logInfo("ClickLight.LightService", "Un-binding activity");

        activityBound = false;
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
