/*
 * Maps the reply shared by log-in, free sign-up and account upgrade through Gson's SerializedName
 * keys; ApiResponse supplies isSuccess and the error message. Callers read the user fields and the
 * four credential strings with plain getters.
 */
package com.talteria.android.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of login, sign-up and account upgrade: the user and the OAuth credentials that sign
 * later calls. The renewal date is in milliseconds.
 */
public class LoginResponse extends ApiResponse {

    @SerializedName("user_id")
    private long mUserId;
    @SerializedName("first_name")
    private String mUserFirstName;
    @SerializedName("last_name")
    private String mUserLastName;
    /**
     * False when is_pro is absent.
     */
    @SerializedName("is_pro")
    private boolean mUserPro;
    /**
     * A long, so a millisecond value fits without overflow; 0 when the key is absent.
     */
    @SerializedName("renewal_date")
    private long mRenewalDate;
    /**
     * oauth_token and oauth_token_secret form one pair, and client_key and client_secret form a
     * second. All four stay null when the reply omits them, as an error reply can.
     */
    @SerializedName("oauth_token")
    private String mAccessToken;
    @SerializedName("oauth_token_secret")
    private String mTokenSecret;
    @SerializedName("client_key")
    private String mClientKey;
    @SerializedName("client_secret")
    private String mClientSecret;

    public long getUserId() {
        return mUserId;
    }

    public String getUserFirstName() {
        return mUserFirstName;
    }

    public String getUserLastName() {
        return mUserLastName;
    }

    public boolean isUserPro() {
        return mUserPro;
    }

    public long getRenewalDate() {
        return mRenewalDate;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public String getClientKey() {
        return mClientKey;
    }

    public String getClientSecret() {
        return mClientSecret;
    }
}
