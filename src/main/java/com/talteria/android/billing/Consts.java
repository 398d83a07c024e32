package com.talteria.android.billing;

/**
 * The response codes and purchase states of the old in-app billing API, as Signup and
 * SignupLocking read them. The codes are mapped from Play Billing results in {@link ResponseHandler}.
 */
public class Consts {

    /**
     * The answer to a purchase request. Every failure other than a user cancel is
     * {@link #RESULT_ERROR}.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_ERROR
    }

    /**
     * The state of a purchased item.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED
    }
}
