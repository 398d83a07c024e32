/*
 * Sends this device's push token, together with the app's UUID and a fixed client name, to the
 * server's device registration call as a background job that waits for a network connection, and
 * stores the token locally once the server accepts it. Every unclear outcome makes WorkManager
 * retry the job; only a missing token ends it as failed.
 */
package com.talteria.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.DeviceService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PushRegisterWorker extends Worker {

    public static final String KEY_TOKEN = "token";
    private static final String TAG = "PushRegisterWorker";

    public PushRegisterWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Plain enqueue, not unique work: each call adds another job, even for a token that is already
     * queued.
     */
    public static void enqueue(TalteriaApplication app, String token) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString(KEY_TOKEN, token)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PushRegisterWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag("push_register")
                .build();
        WorkManager.getInstance(app).enqueue(work);
    }

    @NonNull
    @Override
    public Result doWork() {
        String token = getInputData().getString(KEY_TOKEN);
        // A missing or empty token cannot succeed on a retry, so the job fails at once.
        if (token == null || token.isEmpty()) {
            return Result.failure();
        }

        TalteriaApplication app = (TalteriaApplication) getApplicationContext();
        String uuid = app.ensureAppUuid();
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("registration_id", token);
        params.put("client", "talteria_android");

        Call<ResponseBody> call = RetrofitFactory.getInstance().create(DeviceService.class)
                .registerDevice(params);
        try {
            Response<ResponseBody> response = call.execute();
            // A 2xx reply with a null body matches neither branch and ends in a retry.
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // Only a response containing "success" counts; anything
                // else is treated as a failed attempt and retried.
                if (new JSONObject(body).has("success")) {
                    // The token is stored only after the server has accepted it.
                    app.storeRegistrationId(token);
                    return Result.success();
                }
            } else {
                String err = response.errorBody() != null ? response.errorBody().string() : "unknown error";
                Log.w(TAG, "Push registration failed: " + err);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Failed to register push token", e);
        }
        // HTTP errors, I/O errors, unparsable bodies and replies without success all end here and
        // ask WorkManager to run the job again later.
        return Result.retry();
    }
}
