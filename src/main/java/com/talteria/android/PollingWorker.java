package com.talteria.android;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs a PollingTask on a WorkManager background thread once a network connection is available.
 */
public class PollingWorker extends Worker {

    private static final String KEY_REQUEST_ID = "requestId";
    private static final String UNIQUE_WORK_NAME = "talteria_polling_work";

    private final TalteriaApplication app;

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        app = (TalteriaApplication) context.getApplicationContext();
    }

    public static void enqueue(TalteriaApplication app, String requestId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString(KEY_REQUEST_ID, requestId)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PollingWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag("polling")
                .build();
        // Each request id is its own unique work: KEEP makes a new enqueue of the same request a
        // no-op while its poll is pending or running, and a poll of another request id still runs.
        WorkManager.getInstance(app).enqueueUniqueWork(
                UNIQUE_WORK_NAME + "_" + requestId, ExistingWorkPolicy.KEEP, work);
    }

    @NonNull
    @Override
    public Result doWork() {
        String requestId = getInputData().getString(KEY_REQUEST_ID);
        if (requestId == null || requestId.isEmpty()) {
            return Result.failure();
        }
        PollingTask task = new PollingTask(app, requestId);
        task.onPreExecute();
        // The task's steps are called in the same order an AsyncTask would run them, all on the
        // worker thread.
        Boolean result = task.doInBackground((Void[]) null);
        task.onTaskComplete(result);
        task.onPostExecute(result);
        Intent broadcast = new Intent("com.talteria.android.SYNC_COMPLETED");
        broadcast.putExtra("sync_result", Boolean.TRUE.equals(result));
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        // A poll cut short (offline) while polling is still wanted is run again by WorkManager once
        // the network is back; otherwise the outcome only travels in the broadcast's sync_result.
        return Boolean.TRUE.equals(result) || !app.getShouldPoll() ? Result.success() : Result.retry();
    }
}
