/*
 * Connects to Play Billing as soon as it is built, caches subscription product details, starts
 * subscription purchase flows and acknowledges finished purchases before reporting them. A
 * purchase runs from launchSubscriptionPurchase through requestProductDetails, which serves a
 * cached result or joins a shared query, then pickOfferToken and launchBillingFlow. The library's
 * later result arrives in onPurchasesUpdated, goes through handlePurchase and reaches the caller
 * through the notify methods. Those methods share one activePurchaseListener slot, filled only
 * when a flow starts successfully. While isConnected is false, the public methods fail at once
 * with SERVICE_DISCONNECTED and start a reconnect, so callers have to retry later.
 */
package com.talteria.android.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thin wrapper around {@link BillingClient} that handles the connection, product
 * details and purchase callbacks for the app's subscriptions.
 */
public class BillingClientManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingClientManager";
    /**
     * Allowlist of subscription ids: handlePurchase drops purchases whose first product is not in
     * it, and queryDefaultProductDetails preloads details for each entry.
     */
    private static final List<String> DEFAULT_SUBSCRIPTION_IDS;
    static {
        List<String> ids = new ArrayList<>();
        ids.add("one_year_talteria_pro");
        ids.add("one_month_talteria_pro_499");
        DEFAULT_SUBSCRIPTION_IDS = Collections.unmodifiableList(ids);
    }

    private final Context appContext;
    /**
     * Used by the notify methods to deliver listener callbacks on the main thread, whatever thread
     * the billing library calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by product id and filled only from successful detail queries. Entries are never
     * evicted, so a product fetched once is reused for the life of this object.
     */
    private final Map<String, ProductDetails> productDetailsCache = new ConcurrentHashMap<>();
    /**
     * Listeners waiting for an in-flight detail query, keyed by product id. A list being present
     * means a query for that id is already running; the query's callback removes it.
     */
    private final Map<String, List<ProductDetailsListener>> pendingProductDetailCallbacks = new ConcurrentHashMap<>();

    private BillingClient billingClient;
    /**
     * Set true only by a successful setup or an isReady check, and set false on disconnect; both
     * public entry points test it before using billingClient.
     */
    private boolean isConnected;

    /**
     * Set only when launchBillingFlow returns OK. Success and failure notifications clear it;
     * pending notifications keep it, so the final outcome of a pending purchase still reaches the
     * same listener. A second launch overwrites it.
     */
    @Nullable
    private PurchaseListener activePurchaseListener;

    @Nullable
    private String activeProductId;

    public BillingClientManager(@NonNull Context context) {
        // Keeps the application context rather than the passed one, so the long-lived client does
        // not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        // Pending purchases are enabled, which is why handlePurchase has to handle the PENDING
        // state as well as PURCHASED.
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();
        // Registers this object as the listener, so every purchase-flow outcome comes back through
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases(pendingParams)
                .build();
        // Connects at once; calls made before setup finishes still see isConnected false and fail.
        startConnection();
    }

    public void queryActiveSubscriptions(@NonNull ExistingPurchasesListener listener) {
        // Does not wait for the reconnect. The listener is called right away, on the caller's
        // thread, with a locally built SERVICE_DISCONNECTED result and an empty list.
        if (!isConnected) {
            startConnection();
            listener.onPurchasesResult(errorResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service not connected"), java.util.Collections.emptyList());
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // The library's result is passed to notifyExistingPurchases, which moves it to the main
        // thread and replaces a null list with an empty one.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) ->
                notifyExistingPurchases(listener, billingResult, purchases));
    }

    public void launchSubscriptionPurchase(@NonNull Activity activity, @NonNull String productId, @NonNull PurchaseListener listener) {
        // Same fail-fast rule as queryActiveSubscriptions: a reconnect is started, but this
        // purchase attempt fails immediately.
        if (!isConnected) {
            startConnection();
            listener.onPurchaseFailed(errorResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service not connected"));
            return;
        }

        // With a cached entry, onReady runs synchronously inside this call; otherwise it runs
        // later from the product-details query callback.
        requestProductDetails(productId, new ProductDetailsListener() {
            @Override
            public void onReady(@NonNull ProductDetails productDetails) {
                String offerToken = pickOfferToken(productDetails);
                // Only happens when the product has no subscription offers at all (see
                // pickOfferToken).
                if (offerToken == null) {
                    listener.onPurchaseFailed(errorResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                            "No available base plan for " + productId));
                    return;
                }

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()))
                        .build();

                // The returned code only says whether the purchase UI started; the purchase itself
                // is reported later to onPurchasesUpdated.
                BillingResult launchResult = billingClient.launchBillingFlow(activity, params);
                // The listener is stored only when the flow starts, so the results that
                // onPurchasesUpdated receives later can be routed to it.
                if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    activePurchaseListener = listener;
                    activeProductId = productId;
                } else if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // When the subscription is already owned, the owned purchases are fetched and
                    // the one for productId goes through handlePurchase. If the query fails or
                    // finds no match, the listener receives the original launch result.
                    queryActiveSubscriptions((recoverResult, purchases) -> {
                        if (recoverResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Purchase acknowledged = findPurchaseForProduct(purchases, productId);
                            if (acknowledged != null) {
                                handlePurchase(acknowledged);
                                return;
                            }
                        }
                        listener.onPurchaseFailed(launchResult);
                    });
                } else {
                    listener.onPurchaseFailed(launchResult);
                }
            }

            @Override
            public void onError(@NonNull BillingResult billingResult) {
                listener.onPurchaseFailed(billingResult);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // A successful result that carries a null list skips this branch and falls through to the
        // failure notification at the end.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Recovers owned subscriptions by re-querying them and running each through
            // handlePurchase, which also acknowledges any that still need it.
            queryActiveSubscriptions((ownedResult, ownedPurchases) -> {
                if (ownedResult.getResponseCode() == BillingClient.BillingResponseCode.OK && ownedPurchases != null) {
                    for (Purchase purchase : ownedPurchases) {
                        handlePurchase(purchase);
                    }
                }
            });
            return;
        }

        // Every other code, user cancellation included, clears the active listener and reports the
        // result to it.
        notifyPurchaseFailure(billingResult);
    }

    /**
     * Routes a purchase by state. PURCHASED and not yet acknowledged is acknowledged first and
     * reported as success only if that call returns OK. PURCHASED and already acknowledged is
     * reported as success at once. PENDING is reported as pending. Any other state produces no
     * notification.
     */
    private void handlePurchase(@NonNull Purchase purchase) {
        List<String> products = purchase.getProducts();
        if (products == null || products.isEmpty()) {
            Log.w(TAG, "Purchase has no products: " + purchase);
            return;
        }

        // Only the first product id is checked. A purchase whose first id is not an allowlisted
        // subscription returns silently, and no listener is told.
        String productId = products.get(0);
        if (!DEFAULT_SUBSCRIPTION_IDS.contains(productId)) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Play Billing requires new purchases to be acknowledged, so the success notification
            // waits for the acknowledge call to complete.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        notifyPurchaseSuccess(productId, purchase.getPurchaseToken());
                    } else {
                        notifyPurchaseFailure(billingResult);
                    }
                });
            } else {
                notifyPurchaseSuccess(productId, purchase.getPurchaseToken());
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // The listener is left in place, so the later PURCHASED update for this purchase can
            // still reach it.
            notifyPurchasePending(productId);
        }
    }

    /**
     * Delivers details for one id, from the cache if present. Otherwise it coalesces concurrent
     * requests into a single query. Example: two calls for the same uncached id make the waiting
     * list size 2; the second call returns at the size check, and one query answers both
     * listeners.
     */
    private void requestProductDetails(@NonNull String productId, @NonNull ProductDetailsListener listener) {
        ProductDetails cached = productDetailsCache.get(productId);
        if (cached != null) {
            listener.onReady(cached);
            return;
        }

        // The first caller for an id creates the list and goes on to issue the query; later
        // callers only append to it.
        List<ProductDetailsListener> listeners = pendingProductDetailCallbacks.computeIfAbsent(productId, key -> new ArrayList<>());
        listeners.add(listener);
        if (listeners.size() > 1) {
            return; // query already in-flight
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build();

        billingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryResult != null) {
                List<ProductDetails> details = queryResult.getProductDetailsList();
                if (details != null) {
                    for (ProductDetails detail : details) {
                        // Every returned product is cached under its own id, not only the
                        // requested one.
                        productDetailsCache.put(detail.getProductId(), detail);
                    }
                }
            }

            // Read back from the cache, so this is null when the query failed or did not return
            // the requested id.
            ProductDetails productDetails = productDetailsCache.get(productId);
            List<ProductDetailsListener> callbacks = pendingProductDetailCallbacks.remove(productId);
            if (callbacks == null) {
                return;
            }

            if (productDetails != null) {
                for (ProductDetailsListener callback : callbacks) {
                    callback.onReady(productDetails);
                }
            } else {
                // Every waiter receives the query's result. If the query succeeded but omitted the
                // id, that result can still carry OK even though onError is the callback used.
                for (ProductDetailsListener callback : callbacks) {
                    callback.onError(billingResult);
                }
            }
        });
    }

    private void startConnection() {
        // An already-ready client skips setup, but it still marks the connection and preloads
        // details.
        if (billingClient.isReady()) {
            isConnected = true;
            queryDefaultProductDetails();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any code other than OK leaves the manager disconnected, and no retry is
                // scheduled here.
                isConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (isConnected) {
                    queryDefaultProductDetails();
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The value is captured before clearing it, so the check below can tell a lost
                // connection from a setup that never succeeded.
                boolean wasConnected = isConnected;
                isConnected = false;
                // Only a lost connection reconnects; after a failed setup the next public call retries.
                if (!wasConnected) return;
                Log.w(TAG, "Billing service disconnected; reconnecting");
                startConnection();
            }
        });
    }

    private void queryDefaultProductDetails() {
        // Warms productDetailsCache so later purchases can skip the network query. Ids already
        // cached are answered from the cache without a new query.
        for (String productId : DEFAULT_SUBSCRIPTION_IDS) {
            requestProductDetails(productId, new ProductDetailsListener() {
                @Override
                public void onReady(@NonNull ProductDetails productDetails) {
                    // Preloaded for future use.
                }

                @Override
                public void onError(@NonNull BillingResult billingResult) {
                    Log.w(TAG, "Failed to preload product details: " + billingResult);
                }
            });
        }
    }

    @Nullable
    private String pickOfferToken(@NonNull ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
            if (offerDetails.getPricingPhases() != null && !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                return offerDetails.getOfferToken();
            }
        }
        return offerDetailsList.get(0).getOfferToken();
    }

    private void notifyExistingPurchases(@NonNull ExistingPurchasesListener listener, @NonNull BillingResult billingResult, List<Purchase> purchases) {
        mainHandler.post(() -> listener.onPurchasesResult(billingResult, purchases == null ? Collections.emptyList() : purchases));
    }

    /**
     * The slot is read and cleared before posting, so each started flow gets at most one final
     * callback, whichever purchase arrives first.
     */
    private void notifyPurchaseSuccess(@NonNull String productId, @NonNull String purchaseToken) {
        PurchaseListener listener = activePurchaseListener;
        activePurchaseListener = null;
        activeProductId = null;
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.onPurchaseAcknowledged(productId, purchaseToken));
    }

    private void notifyPurchasePending(@NonNull String productId) {
        PurchaseListener listener = activePurchaseListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.onPurchasePending(productId));
    }

    /**
     * Clears the slot like notifyPurchaseSuccess, so a failure ends the current flow even if no
     * listener was waiting.
     */
    private void notifyPurchaseFailure(@NonNull BillingResult billingResult) {
        PurchaseListener listener = activePurchaseListener;
        activePurchaseListener = null;
        activeProductId = null;
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.onPurchaseFailed(billingResult));
    }

    /**
     * Builds a BillingResult for failures detected here rather than reported by the library.
     */
    private BillingResult errorResult(int responseCode, String debugMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    @Nullable
    private Purchase findPurchaseForProduct(List<Purchase> purchases, String productId) {
        for (Purchase purchase : purchases) {
            List<String> products = purchase.getProducts();
            if (products != null && products.contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Callbacks from the notify methods run on the main thread. The failures that
     * launchSubscriptionPurchase raises directly run on the calling or billing callback thread.
     */
    public interface PurchaseListener {
        void onPurchasePending(@NonNull String productId);

        void onPurchaseAcknowledged(@NonNull String productId, @NonNull String purchaseToken);

        void onPurchaseFailed(@NonNull BillingResult billingResult);
    }

    public interface ExistingPurchasesListener {
        void onPurchasesResult(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
    }

    /**
     * Internal callback pair used by requestProductDetails; exactly one of the two methods runs
     * per request.
     */
    private interface ProductDetailsListener {
        void onReady(@NonNull ProductDetails productDetails);

        void onError(@NonNull BillingResult billingResult);
    }
}
