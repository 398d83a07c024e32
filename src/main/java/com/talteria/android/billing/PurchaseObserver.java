package com.talteria.android.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of {@link BillingService} for one screen. The purchase flow is shown over
 * the given Activity, and every callback runs through the given Handler, so it may touch the UI.
 */
public abstract class PurchaseObserver {
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Answers {@link BillingService#checkBillingSupported()}.
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Called once a purchase has been made and acknowledged.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /**
     * Called with the outcome of {@link BillingService#requestPurchase(String, String)}.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /**
     * Restoring transactions is not offered by {@link BillingService}, so this is not called.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    Activity getActivity() {
        return mActivity;
    }

    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
