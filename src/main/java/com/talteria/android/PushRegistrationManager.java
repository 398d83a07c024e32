/*
 * Fetches the current Firebase Cloud Messaging token asynchronously and passes it to
 * registerToken, which queues the job that registers it with the server.
 */
package com.talteria.android;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

final class PushRegistrationManager {

    private static final String TAG = "PushRegistrationMgr";

    private PushRegistrationManager() {}

    /**
     * Fetch the current FCM registration token and queue its registration.
     */
    static void fetchAndRegister(final TalteriaApplication app) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token fetch is only logged; nothing is queued and no retry is
                        // scheduled here.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        registerToken(app, task.getResult());
                    }
                });
    }

    static void registerToken(final TalteriaApplication app, final String token) {
        // Null or empty tokens are dropped here, because the worker would fail on them.
        if (token == null || token.isEmpty()) {
            return;
        }
        PushRegisterWorker.enqueue(app, token);
    }
}
