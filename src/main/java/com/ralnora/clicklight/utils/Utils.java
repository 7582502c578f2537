/*
 * Static helpers for the app: logging wrappers, and a charging test that reads the sticky battery
 * intent. They also post the ongoing and upgrade notifications, giving each priority its own
 * channel from O. Four integrity checks each return a small int code and never throw:
 * checkAppSignature returns 0 or 8, and the other three return 0 or 1.
 */
package com.ralnora.clicklight.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.ralnora.clicklight.R;
import com.ralnora.clicklight.ui.LightActivity;

import java.security.MessageDigest;

public class Utils {

    /**
     * Separate ids let the upgrade offer sit beside the ongoing notification without replacing it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int UNLOCK_NOTIFICATION_ID = 2;

    /**
     * SHA-256 of the release signing certificate, in lower case hex. A placeholder: no build
     * signed here matches it.
     */
    private static final String RELEASE_CERT_SHA256 = "RELEASE_CERT_SHA256_PLACEHOLDER";

    /**
     * Package names looked up by detectCrackingTools; any one of them being installed is enough.
     */
    private static final String[] CRACKING_TOOLS = {
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "com.forpda.lp",
            "com.android.vending.billing.InAppBillingService.LUCK"
    };

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Reads the sticky battery broadcast; plugged in, charging or full counts as charging.
     */
    public static boolean isCharging(Context context) {
        // With a null receiver this only returns the sticky intent, so nothing is registered and
        // nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Either test is enough: plugged in while discharging still counts, and so does full while
        // unplugged.
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ||
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * With show, the ongoing notification tells the light's state and keeps a Service context in
     * the foreground; without it, that notification is removed. With unlockOffer, a second
     * notification offers the upgrade and opens LightActivity with the "automatic" extra.
     */
    public static void showNotification(Context context, boolean lightOn, boolean show, boolean unlockOffer, int priority) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (show) {
            Notification notification = newBuilder(context, manager, priority, 0, new Intent(context, LightActivity.class))
                    .setContentText(context.getString(lightOn ? R.string.notification_light_on : R.string.notification_light_off))
                    .setSmallIcon(lightOn ? R.drawable.ic_bulb_on : R.drawable.ic_bulb_off)
                    .setOngoing(true)
                    .build();

            // A Service moves to the foreground with this notification; any other context only
            // posts it.
            if (context instanceof Service) {
                ((Service) context).startForeground(NOTIFICATION_ID, notification);
            } else {
                manager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            if (context instanceof Service) {
                ((Service) context).stopForeground(true);
            }
            manager.cancel(NOTIFICATION_ID);
        }

        // Independent of show, so the offer can appear even as the ongoing notification is
        // removed.
        if (unlockOffer) {
            manager.notify(UNLOCK_NOTIFICATION_ID, newBuilder(context, manager, priority, 1,
                    new Intent(context, LightActivity.class).putExtra("automatic", true))
                    .setContentText(context.getString(R.string.notification_unlock_offer))
                    .setSmallIcon(R.drawable.ic_bulb_off)
                    .setAutoCancel(true)
                    .build());
        }
    }

    /**
     * From O the priority comes from the channel's importance, which can't change after the
     * channel is made, so each priority (-2 to 2) has a channel of its own.
     */
    private static Notification.Builder newBuilder(Context context, NotificationManager manager, int priority,
                                                   int requestCode, Intent intent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example, priority -2 uses channel light_-2 with importance IMPORTANCE_DEFAULT -
            // 2, which is IMPORTANCE_MIN, and 2 gives IMPORTANCE_MAX. Creating an existing channel
            // again leaves its importance as it was.
            String channelId = "light_" + priority;
            manager.createNotificationChannel(
                    new NotificationChannel(channelId, context.getString(R.string.notification_channel),
                            NotificationManager.IMPORTANCE_DEFAULT + priority));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context).setPriority(priority);
        }
        return builder.setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, 0));
    }

    /**
     * 8 when the app's signing certificate has the release digest, else 0.
     */
    public static int checkAppSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed. Any failure, such as a missing package or
            // digest, returns 0.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lower-case hex digits per byte, matching the stored form.
                hex.append(String.format("%02x", b));
            }
            return RELEASE_CERT_SHA256.equals(hex.toString()) ? 8 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0 for a release (not debuggable) build, else 1.
     */
    public static int getLicenseLevel(Context context) {
        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? 0 : 1;
    }

    /**
     * 0 when no known patching tool is installed, else 1.
     */
    public static int detectCrackingTools(Context context) {
        for (String tool : CRACKING_TOOLS) {
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, so reaching
                // the return means this one is installed.
                context.getPackageManager().getPackageInfo(tool, 0);
                return 1;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
            }
        }
        return 0;
    }

    /**
     * 0 when the app was installed by the Play Store, else 1.
     */
    public static int getInstalledStatus(Context context) {
        // An unknown installer gives null from getInstallerPackageName, which returns 1.
        return "com.android.vending".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName())) ? 0 : 1;
    }
}
