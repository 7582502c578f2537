/*
 * Wraps static BillingStore calls in listener callbacks. startSetup and launchPurchaseFlow answer
 * on the caller's thread, while queryInventoryAsync and consumeAsync each start a new thread and
 * call back on it. The volatile disposed flag is checked before and after each store call, so
 * dispose() from any thread either stops the call from starting or drops its answer.
 * ownedPurchases builds an Inventory from every owned item and serves both the query and the check
 * after a buy. A response of 0 means success throughout.
 */
package com.ralnora.clicklight.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingStore;

/**
 * Asks the billing store about the app's purchases and reports each answer once to a listener.
 * After dispose() nothing more is asked of the store and no listener is called.
 */
public class IabHelper {
    private final Context context;
    private final String base64PublicKey;
    /**
     * volatile, so worker threads see dispose() without locking.
     */
    private volatile boolean disposed;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inv);
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase info, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        if (disposed) {
            return;
        }
        int response = BillingStore.isBillingSupported(context.getPackageName());
        if (!disposed) {
            // Any non-zero response is passed through as the result code.
            listener.onSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing not supported"));
        }
    }

    public void queryInventoryAsync(final OnInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                Inventory inventory = ownedPurchases();
                if (!disposed) {
                    // This query has no failure path here, so its result code is always 0.
                    listener.onInventoryLoaded(new IabResult(0, "Inventory loaded"), inventory);
                }
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                int response = BillingStore.consume(purchase.getToken());
                if (!disposed) {
                    // Called back on the worker thread, so any UI work in the listener must be
                    // posted to the main thread.
                    listener.onConsumeFinished(purchase, new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() : "Could not consume " + purchase.getSku()));
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread; the listener gets the bought purchase, or null when the store
     * declines.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseListener listener, String developerPayload) {
        if (disposed) {
            return;
        }
        int response = BillingStore.buy(sku, developerPayload);
        // A 0 from buy is confirmed by finding the sku among the owned purchases.
        Purchase purchase = response == 0 ? ownedPurchases().getPurchaseMap().get(sku) : null;
        if (!disposed) {
            if (purchase != null) {
                listener.onPurchaseFinished(new IabResult(0, "Purchased " + sku), purchase);
            } else {
                // For example, if buy returns 0 but the sku isn't owned, the code is
                // RESULT_ITEM_NOT_OWNED; a non-zero buy response is passed on as it is.
                listener.onPurchaseFinished(new IabResult(response == 0 ? BillingStore.RESULT_ITEM_NOT_OWNED : response, "Purchase of " + sku + " not made"), null);
            }
        }
    }

    private Inventory ownedPurchases() {
        Inventory inventory = new Inventory();
        for (BillingStore.Owned owned : BillingStore.getOwnedPurchases()) {
            inventory.addPurchase(new Purchase(owned.sku, owned.developerPayload, owned.token));
        }
        return inventory;
    }

    public void dispose() {
        // Only sets the flag. Store calls already running still finish, but their listeners are no
        // longer called.
        disposed = true;
    }
}
