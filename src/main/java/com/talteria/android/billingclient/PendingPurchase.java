/*
 * Holds one purchase waiting for its server upgrade, and converts it to and from the JSON object
 * that PendingPurchaseStore keeps in its stored array.
 */
package com.talteria.android.billingclient;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingPurchase {
    final String productId;
    final String purchaseToken;
    final boolean onboarding;
    final String source;
    final long createdAtMs;

    PendingPurchase(String productId, String purchaseToken, boolean onboarding, String source, long createdAtMs) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.onboarding = onboarding;
        this.source = source;
        this.createdAtMs = createdAtMs;
    }

    static PendingPurchase fromMetadata(String productId, String purchaseToken, boolean onboarding, String source) {
        // Stamps the creation time when the purchase is first recorded.
        return new PendingPurchase(productId, purchaseToken, onboarding, source, System.currentTimeMillis());
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_PRODUCT_ID, productId);
        json.put(KEY_PURCHASE_TOKEN, purchaseToken);
        json.put(KEY_ONBOARDING, onboarding);
        // A null source is left out, so fromJson reads the missing key back as null.
        if (source != null) {
            json.put(KEY_SOURCE, source);
        }
        json.put(KEY_CREATED_AT, createdAtMs);
        return json;
    }

    static PendingPurchase fromJson(JSONObject json) {
        // Missing fields fall back to defaults instead of throwing. A missing createdAt takes the
        // read time, which differs on each read.
        String productId = json.optString(KEY_PRODUCT_ID, "");
        String token = json.optString(KEY_PURCHASE_TOKEN, "");
        boolean onboarding = json.optBoolean(KEY_ONBOARDING, false);
        String source = json.has(KEY_SOURCE) ? json.optString(KEY_SOURCE, null) : null;
        long createdAt = json.optLong(KEY_CREATED_AT, System.currentTimeMillis());
        return new PendingPurchase(productId, token, onboarding, source, createdAt);
    }

    private static final String KEY_PRODUCT_ID = "productId";
    /**
     * Package-visible so the store can match entries by token without building objects.
     */
    static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String KEY_ONBOARDING = "onboarding";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_CREATED_AT = "createdAt";
}
