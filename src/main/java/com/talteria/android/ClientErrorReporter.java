/*
 * Each report is one plain-text block with a timestamp, the user's email, the app version, the
 * endpoint, then either the exception or the server's status and body, and finally the request
 * details. Both report overloads only format that middle section and hand it to send. send
 * assembles the text and posts it as the single "details" field through the unauthenticated
 * DeviceService. The call is enqueued, so send returns before the request finishes.
 */
package com.talteria.android;

import android.util.Log;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.DeviceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a report of a failed request to the server, unsigned and in the background. It never
 * throws, and a report that fails is not reported again.
 */
final class ClientErrorReporter {

    private static final String TAG = "ClientErrorReporter";

    private ClientErrorReporter() {}

    /**
     * Concatenation uses the exception's toString, so the report holds the class name and message
     * but no stack trace.
     */
    static void report(Exception e, String requestDetails, String endpoint) {
        send(endpoint, "Exception Details: \n" + e + "\n\n", requestDetails);
    }

    static void report(int code, String message, String responseBody, String requestDetails, String endpoint) {
        // For example, code 500 with message "Internal Server Error" gives the line "500 Internal
        // Server Error", then the body on the next line.
        send(endpoint, "Server Response: \n" + code + " " + message + "\n" + responseBody + "\n\n", requestDetails);
    }

    private static void send(String endpoint, String details, String requestDetails) {
        // The try covers both building the text and creating and enqueueing the call, so an
        // exception from any of those steps is only logged.
        try {
            TalteriaApplication app = TalteriaApplication.getApp();
            // A new formatter is made on each call and uses the device's default time zone;
            // Locale.US keeps the digits ASCII.
            String body = "Timestamp: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\n\n";
            body += "User: " + app.getUserEmail() + "\n\n";
            body += "App Version: " + app.getAppVersion() + "\n\n";
            body += "Endpoint: " + endpoint + "\n\n";
            body += details;
            body += "Request Details: \n" + requestDetails;

            Map<String, Object> params = new HashMap<>();
            params.put("details", body);
            RetrofitFactory.getUnauthenticatedInstance().create(DeviceService.class)
                    .reportClientError(params).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The body is closed only to release the connection; the status is not
                            // inspected, so an error response from the server is treated like
                            // success.
                            if (response.body() != null) {
                                response.body().close();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.w(TAG, "Error report not sent: " + t);
                        }
                    });
        } catch (Exception ex) {
            Log.w(TAG, "Error report not sent: " + ex);
        }
    }
}
