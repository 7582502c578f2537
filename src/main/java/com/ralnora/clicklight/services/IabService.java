/*
 * Checks and completes in-app purchases and reports each outcome to registered Messenger clients
 * as an int message code. onStartCommand records the requested action and, unless a run is already
 * going, starts a thread that builds the shared IabHelper and its listeners and then begins setup.
 * After a successful setup it either queries the inventory for checkIfUnlocked, or sends 20 for
 * startPurchase. The inventory result sends 16, 10 or 0. Purchase results go to the static
 * purchaseListener, which re-queries, consumes or finishes, and the running flag blocks a second
 * setup until a result path clears it.
 */
package com.ralnora.clicklight.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.Toast;

import com.ralnora.clicklight.R;
import com.ralnora.clicklight.utils.Utils;
import com.ralnora.clicklight.utils.billing.IabHelper;
import com.ralnora.clicklight.utils.billing.IabResult;
import com.ralnora.clicklight.utils.billing.Inventory;
import com.ralnora.clicklight.utils.billing.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabService extends Service {
    /**
     * Static so the listeners and onDestroy share one helper; onDestroy disposes and nulls it,
     * which purchaseListener checks before use.
     */
    public static IabHelper iabHelper;
    public static IabHelper.OnPurchaseListener purchaseListener;
    public static int requestCode;
    public static String pendingNote;
    /**
     * Static, so all instances share one client list, filled through addClient and removeClient.
     * Clients are removed on the main thread while a billing thread may be sending to them.
     */
    private static List<Messenger> clients = new CopyOnWriteArrayList<>();
    final Messenger messenger = new Messenger(new IabReplyHandler());
    private IabHelper.OnInventoryListener inventoryListener;
    private boolean running;
    private String action;

    /**
     * Builds a name-based (MD5) UUID from the UTF-8 bytes of the device id, so the same device
     * always yields the same string; it returns null only if the encoding fails.
     */
    public static String getDeviceUuid(Context context){
        String deviceUuid;
        try {
            UUID uuid = UUID.nameUUIDFromBytes(getDeviceId(context).getBytes("utf8"));
            deviceUuid = uuid.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return deviceUuid;
    }

    /**
     * Recomputes the device UUID and compares its string form; a null or different uuid, or an
     * encoding failure, gives false.
     */
    public static boolean isDeviceUuid(Context context, String uuid){
        boolean isDeviceUuid = false;
        try {
            UUID desiredUuid = UUID.nameUUIDFromBytes(getDeviceId(context).getBytes("utf8"));
            if(desiredUuid.toString().equals(uuid)){
                isDeviceUuid =  true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return isDeviceUuid;
    }

    /**
     * The CL_ prefix is part of the hashed name, so both UUID methods must build the id through
     * this one method to agree.
     */
    private static String getDeviceId(Context context){
        return "CL_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs on failure and after a donation is consumed: clients get code 0, the service stops, and
     * clearing running lets the next start command build a new helper.
     */
    private void finish(){
        broadcastMessage(0);
        stopSelf();
        running = false;
    }

    private void broadcastMessage(int msg) {
        try {
            for (Messenger client : clients) {
                if(client != null) { // really shouldn't happen but we check anyway
                    // A client in this process queues the message itself, so each gets its own.
                    client.send(Message.obtain(null, msg));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logError("ClickLight.IabService", "Error: " + e.getMessage());
        }
    }

    public static void addClient(Messenger client){
        clients.add(client);
    }

    public static void removeClient(Messenger client){
        clients.remove(client);
    }

    /**
     * True once the current time is more than 12 hours past timestamp: a timestamp 13 hours old
     * gives true, one 11 hours old gives false.
     */
    public static boolean isExpired(final long timestamp){
        // 43200000 = 12 hours in milliseconds
        return System.currentTimeMillis() > timestamp + 43200000 && System.currentTimeMillis() > timestamp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utils.logInfo("ClickLight.IabService", "Binding component");
        // Bound clients get this messenger's binder; messages they send are handled by
        // IabReplyHandler.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy(){
        Utils.logInfo("ClickLight.IabService", "onDestroy");
        if (iabHelper != null) {
            // Nulling the static helper makes a purchase result that arrives later take the
            // failure branch in purchaseListener.
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action falls back to checkIfUnlocked. The action is read later in
        // onSetupFinished, so a start command that arrives during an active run replaces it if
        // setup has not finished yet.
        if(intent != null){
            action = intent.getAction();
            if(action == null){
                action = "checkIfUnlocked";
            }
        }
        else{
            action = "checkIfUnlocked";
        }

        // Only one setup thread runs at a time; later start commands just update action.
        if(!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    iabHelper = new IabHelper(getApplicationContext(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
                    inventoryListener = new IabHelper.OnInventoryListener() {
                        @Override
                        public void onInventoryLoaded(IabResult result, Inventory inv) {
                            if (result.isFailure()) {
                                Utils.logError("ClickLight.IabService", "Error checking inventory: " + result);
                                broadcastMessage(0);
                            } else {
                                // unlockStatus becomes yea if any purchase in the inventory has
                                // sku buy_unlock, which picks code 16 over 10.
                                String unlockStatus = "";
                                for (Purchase purchase : inv.getPurchaseMap().values()) {
                                    if (purchase.getSku().equals("buy_unlock")) {
                                        unlockStatus = "yea";
                                    }
                                }

                                if (unlockStatus.equals("yea")) {
                                    broadcastMessage(16);
                                } else {
                                    broadcastMessage(10);
                                }
                            }

                            // The result was already sent, so the service stops here directly
                            // instead of through finish, which would also send 0.
                            stopSelf();
                            running = false;
                        }
                    };

                    // Public static so it can be reached without this instance; it is created anew
                    // on each run.
                    purchaseListener = new IabHelper.OnPurchaseListener() {
                        @Override
                        public void onPurchaseFinished(IabResult result, Purchase info) {
                            if (iabHelper == null || result.isFailure()) {
                                Utils.logInfo("ClickLight.IabService", "Purchase not successful.");
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.toast_thank_you, Toast.LENGTH_SHORT).show();
                                // An unlock is confirmed by querying the inventory again, which
                                // then sends 16 or 10 and stops the service. A donation is
                                // consumed first, and finish runs whatever the consume result.
                                if (info.getSku().equals("buy_unlock") && info.getDeveloperPayload().equals("buy_unlock")) {
                                    iabHelper.queryInventoryAsync(inventoryListener);
                                } else if (info.getSku().equals("donate_one_dollar")) {
                                    iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase info, IabResult result) {
                                            finish();
                                        }
                                    });
                                }
                            }
                        }
                    };

                    iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                        @Override
                        public void onSetupFinished(IabResult result) {
                            if (result.isSuccess()) {
                                if (action.equals("checkIfUnlocked")) {
                                    iabHelper.queryInventoryAsync(inventoryListener);
                                } else if (action.equals("startPurchase")) {
                                    // For a purchase, setup only signals readiness with 20; the
                                    // service is not stopped here.
                                    broadcastMessage(20);
                                }
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }).start();
        }

        // START_REDELIVER_INTENT makes the system restart the service with the last intent if its
        // process is killed before stopSelf.
        return START_REDELIVER_INTENT;
    }
}
