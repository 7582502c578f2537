/*
 * Shows and edits LightService's settings: onCreate fills every switch and text from the
 * "ls_settings" preferences, then starts and binds LightService and binds IabService to check for
 * premium. Each user change goes out as a Messenger message whose what code names the setting and
 * whose Bundle carries the value under its preference key. Such messages are sent only while
 * lightBound is true, and this class never writes the preference itself. Dialog fragments call
 * back through the listener methods and onSpinnerChanged, which follow the same send-then-show
 * path. The bulb icon follows the LightStatusChanged broadcast.
 */
package com.ralnora.clicklight.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralnora.clicklight.R;
import com.ralnora.clicklight.services.IabService;
import com.ralnora.clicklight.services.LightActivityReplyHandler;
import com.ralnora.clicklight.services.LightService;
import com.ralnora.clicklight.services.UiCommandHandler;

import static com.ralnora.clicklight.utils.Utils.logError;
import static com.ralnora.clicklight.utils.Utils.logInfo;

/**
 * The main screen: shows the light and every setting of LightService, sends each change to the
 * bound service, asks IabService for premium and hosts the dialogs of this package.
 */
public class LightActivity extends FragmentActivity implements View.OnClickListener,
        AutoTurnOffDialogFragment.OnAutoTurnOffTimeoutSetListener,
        ClickDelayDialogFragment.OnClickDelaySetListener,
        ProximityTimeoutDialogFragment.OnProximityTimeoutSetListener,
        VibrationDurationDialogFragment.OnVibrationDurationSetListener {

    /**
     * Set while the camera permission notice shows, so it isn't shown twice.
     */
    public boolean permissionRequested;

    /**
     * Only read in this class. The first switch states, the texts and every dialog's start value
     * come from it, with the same defaults repeated in each place.
     */
    private SharedPreferences settings;
    /**
     * The two service messengers are null while unbound. replyMessenger is registered with
     * IabService by code 45 and is sent again with code 46 when unbinding, so it must stay the
     * same instance.
     */
    private Messenger lightMessenger, iabMessenger, replyMessenger;
    /**
     * unlocked mirrors the last updateUnlockState call and gates the auto turn off controls and
     * the unlock menu item. It starts false, so the screen shows the free state until IabService
     * answers.
     */
    private boolean lightBound, iabBound, unlocked;
    /**
     * Kept in a field because, when IabService isn't bound yet, the start with this action happens
     * later, in iabConnection.onServiceConnected.
     */
    private String iabAction;

    /**
     * Until this connects, sendToService drops every setting change without sending it.
     */
    private ServiceConnection lightConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            lightMessenger = new Messenger(binder);
            lightBound = true;

            // Code 1 asks for the light state; the reply comes as code 2.
            Message msg = Message.obtain(null, 1);
            // Only this request carries a reply messenger; setting messages sent later go without
            // one.
            msg.replyTo = new Messenger(new LightActivityReplyHandler(LightActivity.this));
            send(lightMessenger, msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lightMessenger = null;
            // Clearing lightBound stops sendToService from sending, and makes onDestroy skip
            // unbindService.
            lightBound = false;
        }
    };

    /**
     * Registers a reply messenger (45) before starting IabService with the pending action, as
     * LightService does.
     */
    private ServiceConnection iabConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            iabMessenger = new Messenger(binder);
            iabBound = true;

            Message msg = Message.obtain(null, 45);
            // Kept in a field because unbindIabService must send this same messenger with code 46.
            replyMessenger = new Messenger(new UiCommandHandler(LightActivity.this));
            msg.replyTo = replyMessenger;
            send(iabMessenger, msg);

            // The action travels only in the start intent, not in the bind. Starting after code 45
            // means a messenger is already registered for whatever IabService replies.
            startService(new Intent(LightActivity.this, IabService.class).setAction(iabAction));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iabMessenger = null;
            // With iabBound false, unbindIabService does nothing and bindIabService binds again
            // instead of starting.
            iabBound = false;
        }
    };

    /**
     * A broadcast without the lightOn extra shows the light as off.
     */
    private BroadcastReceiver lightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLightStatusIcon(intent.getBooleanExtra("lightOn", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);

        // MODE_MULTI_PROCESS makes reads reload the file when another process has changed it.
        settings = getSharedPreferences("ls_settings", MODE_PRIVATE | MODE_MULTI_PROCESS);

        // The defaults are LightService's.
        showSwitch(R.id.switch_double_tap, settings.getBoolean("doubleTapEnabled", true));
        showSwitch(R.id.switch_ignore_in_call, settings.getBoolean("ignoreInCall", true));
        showSwitch(R.id.switch_vibrate, settings.getBoolean("vibrate", true));
        showSwitch(R.id.switch_vibrate_except_off, settings.getBoolean("vibrateExceptOff", true));
        showSwitch(R.id.switch_vibrate_except_silent, settings.getBoolean("vibrateExceptSilent", true));
        showSwitch(R.id.switch_proximity, settings.getBoolean("turnOffByProximity", false));
        showSwitch(R.id.switch_proximity_except_charging,
                settings.getBoolean("turnOffByProximityExceptCharging", true));
        // This switch isn't set through showSwitch because its checked state depends on premium;
        // updateUnlockState sets it below.
        findViewById(R.id.switch_auto_turn_off).setOnClickListener(this);
        findViewById(R.id.imageView_bulb).setOnClickListener(this);

        // showClickCount indexes an array with clickCount - 2, so a stored count below 2 or beyond
        // the array would throw here.
        showClickCount(settings.getInt("clickCount", 3));
        showClickDelay(settings.getFloat("clickDelay", 2.0f));
        showVibrationDuration(settings.getFloat("vibrationDuration", 0.3f));
        showProximityTimeout(settings.getInt("ProximityTimeout", 10));
        // The default of -2 maps to index 2 - (-2) = 4, the last priority entry.
        showNotificationPriority(settings.getInt("notificationPriority", -2));
        // Shows the free state first. viewOnly keeps this from sending to LightService or
        // unbinding IabService before the check below has begun.
        updateUnlockState(false, true);

        // These texts open dialogs rather than toggle; the auto turn off text checks unlocked in
        // onClick.
        for (int id : new int[]{R.id.textView_click_count, R.id.textView_click_delay,
                R.id.textView_auto_turn_off_time, R.id.textView_vibration_duration,
                R.id.textView_proximity_timeout, R.id.textView_notification_priority}) {
            findViewById(id).setOnClickListener(this);
        }

        // Paired with unregisterReceiver in onDestroy, which throws if the receiver isn't
        // registered.
        registerReceiver(lightReceiver, new IntentFilter("ClickLight.LightService.LightStatusChanged"));

        Intent lightIntent = new Intent(this, LightService.class);
        // Started as well as bound, so LightService keeps running after onDestroy unbinds it.
        startService(lightIntent);
        bindService(lightIntent, lightConnection, BIND_AUTO_CREATE);

        // Only stores the action and binds; the start with checkIfUnlocked happens once the
        // connection is up.
        bindIabService("checkIfUnlocked");

        // The runtime permission check exists only from M; on earlier versions the install-time
        // grant is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                !permissionRequested) {
            showWarning(3);
        }

        // Opened from the notification that offers the upgrade after the free 2 minutes
        if (getIntent().getBooleanExtra("automatic", false)) {
            showUnlockDialog(true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(lightReceiver);
        // Runs while iabMessenger is still valid, so the code 46 message can still go out.
        unbindIabService();
        // Unbinding doesn't stop LightService, because onCreate also started it.
        if (lightBound) {
            unbindService(lightConnection);
            lightBound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_light, menu);
        // Rebuilt when updateUnlockState calls invalidateOptionsMenu, so the unlock item hides
        // once premium is known.
        menu.findItem(R.id.menu_unlock).setVisible(!unlocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_unlock) {
            showUnlockDialog(false);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            new AboutDialogFragment().show(getSupportFragmentManager(), "about");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Read once, after the click has flipped the switch, so each switch case sends the new
        // state. For the bulb and the texts it is false and unused.
        boolean checked = view instanceof Switch && ((Switch) view).isChecked();

        switch (view.getId()) {
            case R.id.imageView_bulb:
                // The icon isn't changed here; it changes only when setLightStatusIcon is called
                // with the new state.
                sendToService(3, new Bundle());
                break;

            case R.id.switch_double_tap:
                sendSetting(4, "doubleTapEnabled", checked);
                break;

            case R.id.switch_auto_turn_off:
                // Without premium the click is undone: the switch goes back to on, matching the
                // forced auto turn off, and the unlock dialog opens instead.
                if (unlocked) {
                    sendSetting(5, "autoTurnOff", checked);
                } else {
                    ((Switch) view).setChecked(true);
                    showUnlockDialog(false);
                }
                break;

            case R.id.switch_ignore_in_call:
                sendSetting(9, "ignoreInCall", checked);
                break;

            case R.id.switch_vibrate:
                sendSetting(10, "vibrate", checked);
                break;

            case R.id.switch_vibrate_except_off:
                sendSetting(11, "vibrateExceptOff", checked);
                break;

            case R.id.switch_vibrate_except_silent:
                sendSetting(12, "vibrateExceptSilent", checked);
                break;

            case R.id.switch_proximity:
                sendSetting(14, "turnOffByProximity", checked);
                // The warning flag lives in a separate preferences file, "settings", not
                // "ls_settings". It only matters when the switch is turned on.
                if (checked && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("warnProximity", true)) {
                    showWarning(2);
                }
                break;

            case R.id.switch_proximity_except_charging:
                sendSetting(15, "turnOffByProximityExceptCharging", checked);
                break;

            case R.id.textView_click_count:
                showChoice(1);
                break;

            case R.id.textView_notification_priority:
                showChoice(2);
                break;

            case R.id.textView_click_delay:
                // Start values come from the stored preferences, not from anything sent during
                // this session.
                Bundle delayArgs = new Bundle();
                delayArgs.putFloat("originalClickDelaySec", settings.getFloat("clickDelay", 2.0f));
                delayArgs.putInt("clickCount", settings.getInt("clickCount", 3));
                showDialog(new ClickDelayDialogFragment(), delayArgs);
                break;

            case R.id.textView_auto_turn_off_time:
                // While locked the time can't be edited; the 2 shown comes from updateUnlockState.
                if (unlocked) {
                    Bundle timeoutArgs = new Bundle();
                    timeoutArgs.putInt("originalTimeoutMin", settings.getInt("autoTurnOffTime", 10));
                    showDialog(new AutoTurnOffDialogFragment(), timeoutArgs);
                } else {
                    showUnlockDialog(false);
                }
                break;

            case R.id.textView_vibration_duration:
                Bundle durationArgs = new Bundle();
                durationArgs.putFloat("originalDurationSec", settings.getFloat("vibrationDuration", 0.3f));
                showDialog(new VibrationDurationDialogFragment(), durationArgs);
                break;

            case R.id.textView_proximity_timeout:
                Bundle proximityArgs = new Bundle();
                proximityArgs.putInt("originalTimeoutSec", settings.getInt("ProximityTimeout", 10));
                showDialog(new ProximityTimeoutDialogFragment(), proximityArgs);
                break;
        }
    }

    @Override
    public void onAutoTurnOffTimeoutSet(int timeout) {
        sendSetting(6, "autoTurnOffTime", timeout);
        // Shown from the argument because this class never writes the new value into settings. The
        // other setters below do the same.
        showAutoTurnOffTime(timeout);

        // Only timeouts above 10 minutes warn, and only while warnLongTimeout in "settings" isn't
        // false. For example, 15 warns and 10 doesn't.
        if (timeout > 10 && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("warnLongTimeout", true)) {
            showWarning(1);
        }
    }

    @Override
    public void onClickDelaySet(float clickDelaySec) {
        sendSetting(8, "clickDelay", clickDelaySec);
        showClickDelay(clickDelaySec);
    }

    @Override
    public void onProximityTimeoutSet(int timeoutSec) {
        // The key is spelt as in onCreate and onClick, capital P included; all of them must match.
        sendSetting(16, "ProximityTimeout", timeoutSec);
        showProximityTimeout(timeoutSec);
    }

    @Override
    public void onVibrationDurationSet(float durationSec) {
        sendSetting(13, "vibrationDuration", durationSec);
        showVibrationDuration(durationSec);
    }

    /**
     * id 1 is the click count, id 2 the notification priority.
     */
    public void onSpinnerChanged(int id, int value) {
        // Ids other than 1 and 2 are ignored, and nothing is sent for them.
        if (id == 1) {
            sendSetting(17, "clickCount", value);
            showClickCount(value);
        } else if (id == 2) {
            sendSetting(18, "notificationPriority", value);
            showNotificationPriority(value);
        }
    }

    /**
     * Touches a view, so callers must be on the main thread.
     */
    public void setLightStatusIcon(boolean lightOn) {
        ((ImageView) findViewById(R.id.imageView_bulb))
                .setImageResource(lightOn ? R.drawable.ic_bulb_on : R.drawable.ic_bulb_off);
    }

    /**
     * Without premium, auto turn off shows as LightService applies it: on, after 2 minutes.
     * viewOnly only shows the state; otherwise the answer of IabService also reaches LightService
     * and the check ends by unbinding.
     */
    public void updateUnlockState(boolean unlocked, boolean viewOnly) {
        // Set before invalidateOptionsMenu so that onCreateOptionsMenu reads the new value.
        this.unlocked = unlocked;

        ((Switch) findViewById(R.id.switch_auto_turn_off))
                .setChecked(!unlocked || settings.getBoolean("autoTurnOff", true));
        // For example, locked shows 2 whatever is stored, and unlocked with nothing stored shows
        // 10.
        showAutoTurnOffTime(unlocked ? settings.getInt("autoTurnOffTime", 10) : 2);
        invalidateOptionsMenu();

        if (!viewOnly) {
            if (unlocked) {
                // Only an unlocked answer is sent to LightService, as code 19; a locked one sends
                // nothing there.
                sendToService(19, new Bundle());
            }
            // Each check or purchase ends here, so IabService stays bound only for one exchange.
            unbindIabService();
        }
    }

    public void startPurchase() {
        // If IabService is still bound, the action starts at once; otherwise it starts when the
        // bind connects.
        bindIabService("startPurchase");
    }

    /**
     * IabService has set up its helper and answered 20.
     */
    public void launchPurchaseFlow() {
        // iabHelper is a static field of IabService; while it is null the purchase isn't launched.
        if (IabService.iabHelper != null) {
            // The whole buy, including the owned-purchases lookup, runs on the calling thread
            // before this returns.
            IabService.iabHelper.launchPurchaseFlow(this, "buy_unlock", IabService.requestCode,
                    IabService.purchaseListener, "buy_unlock");
        }
    }

    public void unbindIabService() {
        if (iabBound) {
            logInfo("ClickLight.LightActivity", "Unbinding IAB Service");

            // Code 46 carries the same replyMessenger as code 45 and is sent before unbinding,
            // while iabMessenger still works.
            Message msg = Message.obtain(null, 46);
            msg.replyTo = replyMessenger;
            send(iabMessenger, msg);

            unbindService(iabConnection);
            // The messengers aren't cleared; the next connection replaces them.
            iabBound = false;
        }
    }

    public void contactSupport() {
        // ACTION_SENDTO with a mailto Uri offers only mail apps. With none installed,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.dialog_about_email))));
    }

    private void bindIabService(String action) {
        iabAction = action;
        // When already bound, onServiceConnected won't run again, so the new action must be
        // started here.
        if (iabBound) {
            startService(new Intent(this, IabService.class).setAction(action));
        } else {
            bindService(new Intent(this, IabService.class), iabConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Any failure, such as a RemoteException from a dead service or a NullPointerException from a
     * null messenger, is logged and dropped.
     */
    private void send(Messenger messenger, Message msg) {
        try {
            messenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            logError("ClickLight.LightActivity", "Error: " + e.getMessage());
        }
    }

    /**
     * Changes made before onServiceConnected, or after a disconnect, are dropped without retry.
     */
    private void sendToService(int what, Bundle data) {
        if (lightBound) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            send(lightMessenger, msg);
        }
    }

    /**
     * The overloads differ only in the Bundle put, so the service must read each key with the
     * matching type.
     */
    private void sendSetting(int what, String key, boolean value) {
        Bundle data = new Bundle();
        data.putBoolean(key, value);
        sendToService(what, data);
    }

    private void sendSetting(int what, String key, int value) {
        Bundle data = new Bundle();
        data.putInt(key, value);
        sendToService(what, data);
    }

    private void sendSetting(int what, String key, float value) {
        Bundle data = new Bundle();
        data.putFloat(key, value);
        sendToService(what, data);
    }

    private void showSwitch(int id, boolean checked) {
        // Also attaches the click listener, so every switch set up here reaches onClick.
        Switch view = findViewById(id);
        view.setChecked(checked);
        view.setOnClickListener(this);
    }

    /**
     * The index is clickCount - 2, so 3 picks index 1; a count below 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void showClickCount(int clickCount) {
        ((TextView) findViewById(R.id.textView_click_count)).setText(getString(R.string.setting_click_count,
                getResources().getStringArray(R.array.spinner_click_count)[clickCount - 2]));
    }

    private void showAutoTurnOffTime(int minutes) {
        ((TextView) findViewById(R.id.textView_auto_turn_off_time))
                .setText(getString(R.string.setting_auto_turn_off_time, minutes));
    }

    /**
     * String.valueOf prints the float as Java does, for example 2.0f as "2.0", without locale
     * formatting.
     */
    private void showClickDelay(float clickDelay) {
        ((TextView) findViewById(R.id.textView_click_delay))
                .setText(getString(R.string.setting_click_delay, String.valueOf(clickDelay)));
    }

    private void showVibrationDuration(float duration) {
        ((TextView) findViewById(R.id.textView_vibration_duration))
                .setText(getString(R.string.setting_vibration_duration, String.valueOf(duration)));
    }

    private void showProximityTimeout(int timeout) {
        ((TextView) findViewById(R.id.textView_proximity_timeout))
                .setText(getString(R.string.setting_proximity_timeout, timeout));
    }

    /**
     * The priority array runs from 2 at index 0 down to -2.
     */
    private void showNotificationPriority(int priority) {
        ((TextView) findViewById(R.id.textView_notification_priority)).setText(getString(
                R.string.setting_notification_priority,
                getResources().getStringArray(R.array.spinner_notification_priority)[2 - priority]));
    }

    /**
     * Uses the same ids as onSpinnerChanged: 1 for the click count and 2 for the priority.
     */
    private void showChoice(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        showDialog(new FiveButtonChoiceDialogFragment(), args);
    }

    /**
     * Ids used in this class: 1 is the long timeout, 2 proximity and 3 the camera permission.
     */
    private void showWarning(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        showDialog(new WarningDialogFragment(), args);
    }

    private void showUnlockDialog(boolean automatic) {
        Bundle args = new Bundle();
        args.putBoolean("automatic", automatic);
        showDialog(new UnlockDialogFragment(), args);
    }

    private void showDialog(DialogFragment dialog, Bundle args) {
        dialog.setArguments(args);
        // Tagged with the class's simple name, so each dialog type gets its own tag.
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }
}
