package com.talteria.android.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of the server's JSON replies: a failed call answers {"error":{"message":"..."}},
 * and a reply without an "error" object counts as a success.
 */
public abstract class ApiResponse {

    @SerializedName("error")
    private ApiError mError;

    public boolean isSuccess() {
        return mError == null;
    }

    public String getErrorMessage() {
        return mError != null ? mError.mMessage : null;
    }

    static class ApiError {
        @SerializedName("message")
        String mMessage;
    }
}
