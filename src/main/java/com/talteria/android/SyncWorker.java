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

import java.util.UUID;

/**
 * Background sync run through WorkManager. Only one sync is queued at a time,
 * and it waits for a network connection.
 */
public class SyncWorker extends Worker {

    private static final String KEY_USER_REQUESTED = "userRequested";
    private static final String UNIQUE_WORK_NAME = "talteria_sync_work";

    private final TalteriaApplication app;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.app = (TalteriaApplication) context.getApplicationContext();
    }

    public static UUID enqueue(TalteriaApplication app, boolean userRequested) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        Data input = new Data.Builder()
            .putBoolean(KEY_USER_REQUESTED, userRequested)
            .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
            .setConstraints(constraints)
            .setInputData(input)
            .addTag("sync")
            .build();

        // KEEP leaves a sync that is already queued or running in place and drops the new one. A
        // sync the user asked for is queued after it instead, so the returned id is work that runs.
        WorkManager.getInstance(app).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            userRequested ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.KEEP,
            request
        );

        return request.getId();
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean userRequested = getInputData().getBoolean(KEY_USER_REQUESTED, false);

        // Each skip still reports success so WorkManager does not retry a sync that was
        // deliberately not run.
        if (!app.isLoggedIn()) return Result.success();
        if (app.isPolling()) return Result.success();
        if (app.isAppSyncing()) return Result.success();
        // A sync the user asked for runs even when auto sync is turned off.
        if (!userRequested && !app.getAutoSyncEnabled()) return Result.success();

        // Run the sync synchronously on the WorkManager background thread
        // so doWork() does not return until the sync has finished.
        AutoSyncTask task = new AutoSyncTask(
            app,
            new WorkerCallback(app),
            false,
            userRequested
        );
        // The task's lifecycle methods are called directly in order on this thread instead of
        // being executed, so pre- and post-execute work also runs off the main thread.
        task.onPreExecute();
        Boolean success = task.doInBackground((Void[]) null);
        task.onPostExecute(success);

        // Tell in-process listeners how the sync ended.
        Intent completed = new Intent("com.talteria.android.SYNC_COMPLETED");
        // A null result from the task is reported as a failed sync.
        completed.putExtra("sync_result", Boolean.TRUE.equals(success));
        LocalBroadcastManager.getInstance(app).sendBroadcast(completed);

        return Boolean.TRUE.equals(success) ? Result.success() : Result.failure();
    }

    private static final class WorkerCallback implements AsyncTaskCompleteListener<Boolean> {
        private final TalteriaApplication app;

        WorkerCallback(TalteriaApplication app) { this.app = app; }

        @Override public void onTaskPreExecute() {}

        @Override
        public void onTaskComplete(Boolean success) {
            // The last sync time is only recorded when the sync succeeded and no further polling
            // is pending.
            if (Boolean.TRUE.equals(success) && !app.getShouldPoll()) {
                app.setLastSyncTime(System.currentTimeMillis());
            }
        }

        @Override public boolean isFinishing() { return false; }
        @Override public TalteriaApplication getApp() { return app; }
    }
}
