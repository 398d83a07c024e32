/*
 * Sends a purchase token to the account-upgrade endpoint and, on success, logs the user in again
 * with the returned response. Each purchase is saved in PendingPurchaseStore before it is sent,
 * and it is removed only after the server reports success. That leaves failed or interrupted
 * upgrades for processPendingPurchases to replay. Requests run one at a time on a single
 * background thread, and results go to an optional UpgradeCallback on the main thread.
 */
package com.talteria.android.billingclient;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talteria.android.Common;
import com.talteria.android.TalteriaApplication;
import com.talteria.android.R;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.AuthService;
import com.talteria.android.webservice.LoginResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Sends Play Billing purchases to the Talteria upgrade endpoint and keeps them
 * persisted as pending until the upgrade succeeds.
 */
public final class BillingUpgradeCoordinator {

    private static final String TAG = "BillingUpgradeCoord";

    private final TalteriaApplication app;
    /**
     * One worker thread runs the blocking requests in the order they were submitted and keeps them
     * off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AuthService authService;
    private final Gson gson = new Gson();
    private final PendingPurchaseStore pendingPurchaseStore;

    public BillingUpgradeCoordinator(@NonNull TalteriaApplication app) {
        this.app = app;
        this.authService = RetrofitFactory.getAuthenticatedInstance().create(AuthService.class);
        this.pendingPurchaseStore = new PendingPurchaseStore(app);
    }

    /**
     * Kicks off an upgrade request for an already logged-in user.
     */
    public void upgradeExistingAccount(@NonNull String productId,
                                       @NonNull String purchaseToken,
                                       @NonNull PurchaseMetadata metadata,
                                       @NonNull UpgradeCallback callback) {
        PendingPurchase pending = PendingPurchase.fromMetadata(
                productId,
                purchaseToken,
                metadata.isOnboarding(),
                metadata.getSource());
        // The purchase is persisted before the network call, so it survives a crash or failure.
        // Saving the same token again replaces the older entry.
        pendingPurchaseStore.save(pending);
        // Only a fresh purchase records the analytics event; replays pass false, so the event is
        // not sent twice.
        executePurchase(pending, callback, true);
    }

    public boolean hasPendingPurchases() {
        return !pendingPurchaseStore.getAll().isEmpty();
    }

    public void processPendingPurchases() {
        processPendingPurchases(false);
    }

    /**
     * When notifyUser is set, a toast announces the replay and each purchase's result is shown as
     * a toast. Otherwise failures are only logged.
     */
    public void processPendingPurchases(boolean notifyUser) {
        List<PendingPurchase> pending = pendingPurchaseStore.getAll();
        if (pending.isEmpty()) {
            return;
        }

        UpgradeCallback callback = null;
        if (notifyUser) {
            mainHandler.post(() -> Toast.makeText(app, R.string.pending_purchase_restoring, Toast.LENGTH_LONG).show());
            callback = new PendingReplayCallback();
        }

        // Each stored purchase becomes its own queued request; with two pending entries, the user
        // sees two result toasts.
        for (PendingPurchase purchase : pending) {
            executePurchase(purchase, callback, false);
        }
    }

    private void executePurchase(@NonNull PendingPurchase pendingPurchase,
                                @Nullable UpgradeCallback callback,
                                boolean shouldTrackEvent) {
        executor.execute(() -> {
            UpgradeResult result = performUpgrade(pendingPurchase, shouldTrackEvent);
            if (result.success) {
                // The entry is removed on the worker thread before the callback is posted, so it
                // is already gone when onSuccess runs.
                pendingPurchaseStore.remove(pendingPurchase.purchaseToken);
            }
            if (callback != null) {
                mainHandler.post(() -> {
                    if (result.success) {
                        callback.onSuccess();
                    } else {
                        callback.onError(result.errorMessage);
                    }
                });
            } else if (!result.success) {
                Log.w(TAG, "Deferred upgrade failed: " + result.errorMessage);
            }
        });
    }

    /**
     * Blocking call that succeeds only for an HTTP success whose body reports success. Every other
     * path returns an error message, including a successful HTTP response with a failure body.
     */
    private UpgradeResult performUpgrade(@NonNull PendingPurchase pendingPurchase, boolean trackEvent) {
        if (trackEvent) {
            // The event is tracked before the request is made, so it is recorded even if the
            // upgrade later fails.
            trackProPurchaseEvent(pendingPurchase);
        }

        Map<String, Object> request = buildPayload(pendingPurchase);
        try {
            Response<LoginResponse> response = authService.upgradeExistingAccount(request).execute();
            if (response.isSuccessful()) {
                LoginResponse body = response.body();
                if (body != null && body.isSuccess()) {
                    // Logs in again with the stored email and the new response, replacing the
                    // current session data.
                    String email = app.getUserEmail();
                    app.logInUser(email, body);
                    return UpgradeResult.success();
                }
                return UpgradeResult.error(resolveErrorMessage(body, null));
            } else {
                // Reading the error body can throw IOException, which the catch below handles.
                String errorRaw = response.errorBody() != null ? response.errorBody().string() : null;
                return UpgradeResult.error(resolveErrorMessage(null, errorRaw));
            }
        } catch (IOException e) {
            Log.e(TAG, "Upgrade request failed", e);
            // Any IOException is reported as a network error message.
            return UpgradeResult.error(app.getString(R.string.upgrade_network_error));
        }
    }

    /**
     * Looks up the server package name for the product id, falling back to the raw id when the
     * mapping is missing or empty. Example: an unmapped id "x" is sent as membership_package_name
     * "x".
     */
    private Map<String, Object> buildPayload(@NonNull PendingPurchase pendingPurchase) {
        Map<String, Object> request = new HashMap<>();
        String membershipPackageName = Common.MEMBERSHIP_PACKAGE_NAMES.get(pendingPurchase.productId);
        if (TextUtils.isEmpty(membershipPackageName)) {
            membershipPackageName = pendingPurchase.productId;
        }
        request.put("membership_package_name", membershipPackageName);
        request.put("android_purchase_token", pendingPurchase.purchaseToken);
        request.put("android_subscription_id", pendingPurchase.productId);
        request.put("client", "talteria_android");
        return request;
    }

    private void trackProPurchaseEvent(@NonNull PendingPurchase pendingPurchase) {
        try {
            JSONObject props = new JSONObject();
            // Only an exact match on the monthly id counts as monthly; any other id is reported as
            // "Standard" with amount "19.99".
            boolean isMonthly = "one_month_talteria_pro_499".equals(pendingPurchase.productId);
            props.put("type", isMonthly ? "StandardMonthly" : "Standard");
            props.put("years", "1");
            props.put("amount", isMonthly ? "4.99" : "19.99");
            if (pendingPurchase.onboarding) {
                props.put("onboarding", true);
            }
            if (!TextUtils.isEmpty(pendingPurchase.source)) {
                props.put("source", pendingPurchase.source);
            }
            app.trackMixpanelEvent("Pro Purchase", props);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to track purchase event", e);
        }
    }

    /**
     * Picks a message in this order: the success-status body's message, then a message parsed from
     * the raw error body, then a generic string. Example: a non-JSON error body throws
     * JsonSyntaxException and yields the generic message.
     */
    private String resolveErrorMessage(@Nullable LoginResponse body, @Nullable String errorRaw) {
        if (body != null && !TextUtils.isEmpty(body.getErrorMessage())) {
            return body.getErrorMessage();
        }
        if (!TextUtils.isEmpty(errorRaw)) {
            try {
                LoginResponse parsed = gson.fromJson(errorRaw, LoginResponse.class);
                if (parsed != null && !TextUtils.isEmpty(parsed.getErrorMessage())) {
                    return parsed.getErrorMessage();
                }
            } catch (JsonSyntaxException ignored) {
                // fall through
            }
        }
        return app.getString(R.string.upgrade_error_generic);
    }

    public interface UpgradeCallback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Minimal metadata describing why an upgrade is being performed.
     */
    public static final class PurchaseMetadata {
        private final boolean onboarding;
        private final String source;

        private PurchaseMetadata(boolean onboarding, String source) {
            this.onboarding = onboarding;
            this.source = source;
        }

        /**
         * Onboarding purchases carry no source; a standardFlow source is tracked only when it is
         * non-empty.
         */
        public static PurchaseMetadata onboardingFlow() {
            return new PurchaseMetadata(true, null);
        }

        public static PurchaseMetadata standardFlow(String source) {
            return new PurchaseMetadata(false, source);
        }

        boolean isOnboarding() {
            return onboarding;
        }

        String getSource() {
            return source;
        }
    }

    private static final class UpgradeResult {
        final boolean success;
        final String errorMessage;

        private UpgradeResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        /**
         * Success carries an empty message; callers only read errorMessage when success is false.
         */
        static UpgradeResult success() {
            return new UpgradeResult(true, "");
        }

        static UpgradeResult error(String message) {
            return new UpgradeResult(false, message);
        }
    }

    /**
     * Used for replays started with notifyUser; it turns each purchase's outcome into a toast.
     */
    private final class PendingReplayCallback implements UpgradeCallback {
        @Override
        public void onSuccess() {
            mainHandler.post(() -> Toast.makeText(app, R.string.pending_purchase_restored, Toast.LENGTH_LONG).show());
        }

        @Override
        public void onError(String message) {
            mainHandler.post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
        }
    }
}
