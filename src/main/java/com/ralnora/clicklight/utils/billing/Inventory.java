/*
 * Collects owned purchases in a map keyed by SKU: a second purchase with the same SKU replaces the
 * first, and getPurchaseMap hands out the live map rather than a copy.
 */
package com.ralnora.clicklight.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Map<String, Purchase> getPurchaseMap() {
        return purchases;
    }
}
