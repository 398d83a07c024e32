/*
 * Keeps pending purchases as one JSON array string in private SharedPreferences. Each method reads
 * the whole array, changes it and writes it back. The methods are synchronized, so one instance's
 * read-modify-write steps never interleave. The purchase token is the identity of an entry.
 */
package com.talteria.android.billingclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingPurchaseStore {
    private static final String TAG = "PendingPurchaseStore";
    private static final String PREF_NAME = "billing_pending_purchases";
    private static final String KEY_PURCHASES = "pending_purchases";

    private final SharedPreferences preferences;

    PendingPurchaseStore(Context context) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces any entry with the same token and appends the new one at the end. Example: saving
     * token T twice leaves one entry.
     */
    synchronized void save(PendingPurchase purchase) {
        JSONArray array = readArray();
        removeInternal(array, purchase.purchaseToken);
        try {
            array.put(purchase.toJson());
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the next readArray sees the change.
            writeArray(array);
        } catch (JSONException e) {
            Log.w(TAG, "Failed saving pending purchase", e);
        }
    }

    synchronized void remove(String purchaseToken) {
        JSONArray array = readArray();
        // Writes only when an entry was actually removed.
        if (removeInternal(array, purchaseToken)) {
            writeArray(array);
        }
    }

    /**
     * Returns a snapshot. Entries that fail to parse are skipped but kept in storage.
     */
    synchronized List<PendingPurchase> getAll() {
        JSONArray array = readArray();
        if (array.length() == 0) {
            return Collections.emptyList();
        }
        List<PendingPurchase> results = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                results.add(PendingPurchase.fromJson(obj));
            } catch (JSONException e) {
                Log.w(TAG, "Skipping corrupt pending purchase entry", e);
            }
        }
        return results;
    }

    private JSONArray readArray() {
        String raw = preferences.getString(KEY_PURCHASES, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            // An unreadable stored string is treated as empty. The next save or remove then writes
            // over it, and the old entries are lost.
            Log.w(TAG, "Pending purchase store corrupt, resetting", e);
            return new JSONArray();
        }
    }

    private void writeArray(JSONArray array) {
        preferences.edit().putString(KEY_PURCHASES, array.toString()).apply();
    }

    private boolean removeInternal(JSONArray array, String purchaseToken) {
        boolean removed = false;
        // Walks backwards so that removing an index does not shift entries not yet checked.
        // Example: [T, T] removes index 1, then index 0.
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                JSONObject obj = array.getJSONObject(i);
                if (purchaseToken.equals(obj.optString(PendingPurchase.KEY_PURCHASE_TOKEN))) {
                    removeAt(array, i);
                    removed = true;
                }
            } catch (JSONException e) {
                Log.w(TAG, "Failed inspecting pending purchase entry", e);
            }
        }
        return removed;
    }

    private void removeAt(JSONArray array, int index) {
        array.remove(index);
    }
}
