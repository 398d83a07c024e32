package com.talteria.android.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talteria.android.TalteriaApplication;
import com.talteria.android.billingclient.BillingClientManager;

import java.util.List;

/**
 * The old in-app billing service as Signup and SignupLocking use it, carried over the
 * application's {@link BillingClientManager}. It is a plain class, not an Android Service; the
 * answers reach the screen's {@link PurchaseObserver} through {@link ResponseHandler}.
 */
public class BillingService {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Asks Play whether subscriptions can be bought; the answer comes to the registered observer's
     * onBillingSupported. Returns false when there is no billing client to ask.
     */
    public boolean checkBillingSupported() {
        BillingClientManager manager = getBillingClientManager();
        if (manager == null) {
            return false;
        }
        manager.queryActiveSubscriptions(new BillingClientManager.ExistingPurchasesListener() {
            @Override
            public void onPurchasesResult(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                ResponseHandler.checkBillingSupportedResponse(
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }
        });
        return true;
    }

    /**
     * Starts the purchase of the given subscription; the outcome comes to the registered
     * observer. May be called off the main thread. Returns false when there is no billing client.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        final BillingClientManager manager = getBillingClientManager();
        if (manager == null) {
            return false;
        }
        final RequestPurchase request = new RequestPurchase(productId, developerPayload);
        // The billing flow is launched on the main thread.
        mMainHandler.post(new Runnable() {
            public void run() {
                ResponseHandler.startPurchase(manager, request);
            }
        });
        return true;
    }

    /**
     * Nothing is bound: the billing client belongs to the application. Only the context is let go.
     */
    public void unbind() {
        mContext = null;
    }

    private BillingClientManager getBillingClientManager() {
        return ((TalteriaApplication) mContext.getApplicationContext()).getBillingClientManager();
    }

    /**
     * One purchase request: the product id and the caller's developer payload, which is handed
     * back with the purchase.
     */
    public static class RequestPurchase {
        private final String mProductId;
        private final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getDeveloperPayload() {
            return mDeveloperPayload;
        }
    }

    /**
     * Restoring transactions is not offered; the type remains for the observer's callback.
     */
    public static class RestoreTransactions {
        private RestoreTransactions() {
        }
    }
}
