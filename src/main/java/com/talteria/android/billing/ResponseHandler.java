package com.talteria.android.billing;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.talteria.android.billingclient.BillingClientManager;

/**
 * Passes the answers of {@link BillingClientManager} to the registered {@link PurchaseObserver}.
 * Only one observer, that of the screen in front, is registered at a time.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    private static synchronized PurchaseObserver getObserver() {
        return sPurchaseObserver;
    }

    static void checkBillingSupportedResponse(boolean supported) {
        PurchaseObserver observer = getObserver();
        if (observer != null) {
            observer.postBillingSupported(supported);
        }
    }

    /**
     * Launches the purchase flow over the registered observer's Activity and tells that observer
     * the outcome. Must run on the main thread. Without an observer no flow is launched.
     */
    static void startPurchase(@NonNull BillingClientManager manager,
            @NonNull final BillingService.RequestPurchase request) {
        final PurchaseObserver observer = getObserver();
        if (observer == null) {
            Log.w(TAG, "No observer registered; purchase of " + request.getProductId() + " not started");
            return;
        }
        BillingClientManager.PurchaseListener listener = new BillingClientManager.PurchaseListener() {
            @Override
            public void onPurchasePending(@NonNull String productId) {
                // The old API has no pending state; the flow still ends in success or failure.
            }

            @Override
            public void onPurchaseAcknowledged(@NonNull String productId, @NonNull String purchaseToken) {
                observer.postRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK);
                observer.postPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId, 1,
                        System.currentTimeMillis(), request.getDeveloperPayload());
            }

            @Override
            public void onPurchaseFailed(@NonNull BillingResult billingResult) {
                Log.w(TAG, "Purchase failed: " + billingResult);
                observer.postRequestPurchaseResponse(request,
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                                ? Consts.ResponseCode.RESULT_USER_CANCELED
                                : Consts.ResponseCode.RESULT_ERROR);
            }
        };
        manager.launchSubscriptionPurchase(observer.getActivity(), request.getProductId(), listener);
    }
}
