/*
 * An immutable record of one owned item, holding SKU, developer payload and token; all three are
 * set once in the constructor and only read afterwards, and Inventory keys its map by getSku.
 */
package com.ralnora.clicklight.utils.billing;

/**
 * One owned item as the store reports it.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String sku, String developerPayload, String token) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
