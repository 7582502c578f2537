/*
 * A plain stand-in for Google Play's billing service, which is not rebuilt here. It answers
 * unpaid: nothing is owned at the start, every purchase is declined, and only a test's own call
 * to addOwnedPurchase adds an owned item.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final List<Owned> owned = new ArrayList<>();

    /** One owned item: its SKU, the payload given when it was bought, and its purchase token. */
    public static class Owned {
        public final String sku;
        public final String developerPayload;
        public final String token;

        Owned(String sku, String developerPayload, String token) {
            this.sku = sku;
            this.developerPayload = developerPayload;
            this.token = token;
        }
    }

    public static synchronized int isBillingSupported(String packageName) {
        // This stub always answers RESULT_OK and ignores the package name, whereas Google Play's
        // billing service can report that billing is unavailable for the device or account.
        return RESULT_OK;
    }

    public static synchronized List<Owned> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** Declines every purchase and adds nothing. */
    public static synchronized int buy(String sku, String developerPayload) {
        return RESULT_USER_CANCELED;
    }

    public static synchronized int consume(String token) {
        for (Owned item : owned) {
            if (item.token.equals(token)) {
                owned.remove(item);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: records an owned purchase and returns its token. */
    public static synchronized String addOwnedPurchase(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        owned.add(new Owned(sku, developerPayload, token));
        return token;
    }
}
