/*
 * Downloads the large version of one photo in the background and records where it was saved.
 * enqueue schedules one network-bound job per photo id. doWork then reads the photo's largeUrl
 * from the database and checks it with Utils. It takes the file name from the last path segment,
 * downloads the image, writes the file name back to the row, and sends a local broadcast so open
 * screens can refresh. Only a missing or non-positive photo id returns failure. Every other
 * outcome, including errors, returns success, so WorkManager itself never retries.
 */
package com.talteria.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class EntryLargePhotoDownloadWorker extends Worker {
    private static final String TAG = "EntryLargePhotoWorker";
    /**
     * Local broadcast action sent after a successful download, carrying the extras "path" (file
     * name), "photoId" and "position".
     */
    private static final String ACTION_ENTRY_COVER_DOWNLOADED = "com.talteria.android.ENTRY_COVER_PHOTO_DOWNLOADED";
    private static final String KEY_PHOTO_ID = "photoId";
    private static final String KEY_POSITION = "position";

    public EntryLargePhotoDownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The unique work name is built from the photo id with ExistingWorkPolicy.KEEP. Enqueuing the
     * same photo again while its work is still pending or running is ignored, while different
     * photos run independently.
     */
    public static void enqueue(Context context, long photoId, int position) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data data = new Data.Builder()
                .putLong(KEY_PHOTO_ID, photoId)
                .putInt(KEY_POSITION, position)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EntryLargePhotoDownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag("entry_large_photo_download")
                .build();

        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("entry_large_photo_download_" + photoId, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        long photoId = getInputData().getLong(KEY_PHOTO_ID, 0);
        // position defaults to 1 when absent and is only passed through to the broadcast. photoId
        // defaults to 0, which the check below rejects.
        int position = getInputData().getInt(KEY_POSITION, 1);
        if (photoId <= 0) {
            Log.v(TAG, "missing photoId input");
            return Result.failure();
        }

        TalteriaDbAdapter dbHelper = TalteriaDbAdapter.getInstance(getApplicationContext()).open();
        Cursor cursor = dbHelper.fetchPhoto(photoId);
        try {
            if (!cursor.moveToFirst()) {
                Log.v(TAG, "photo not found: " + photoId);
                // A photo row that no longer exists is treated as done rather than failed.
                return Result.success();
            }

            String largeUrl = cursor.getString(cursor.getColumnIndexOrThrow("largeUrl"));
            if (!Utils.isAllowedRemoteImageUrl(largeUrl)) {
                Log.v(TAG, "skip large photo download for non-remote or untrusted url: " + largeUrl);
                return Result.success();
            }

            String filename;
            // The name is the text between the last '/' before the query and the '?'. For a URL
            // ending in /img/p.jpg?s=2 the name is p.jpg; without a query, everything after the
            // last '/' is kept.
            if (largeUrl.contains("?")) {
                filename = largeUrl.substring(largeUrl.lastIndexOf('/', largeUrl.indexOf('?')) + 1,
                        largeUrl.indexOf('?'));
            } else {
                filename = largeUrl.substring(largeUrl.lastIndexOf('/') + 1);
            }

            boolean success = Utils.downloadImageToFile(largeUrl, filename, getApplicationContext());
            if (!success) {
                Log.v(TAG, "large photo download failed (will retry on next trigger): " + largeUrl);
                // Returning success leaves the row unchanged, so only a later enqueue for this
                // photo will try again.
                return Result.success();
            }

            // The row's largeUrl now holds the local file name instead of the remote URL.
            dbHelper.updatePhotoLargeUrl(photoId, filename);

            Intent intent = new Intent(ACTION_ENTRY_COVER_DOWNLOADED);
            intent.putExtra("path", filename);
            intent.putExtra("photoId", photoId);
            intent.putExtra("position", position);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            return Result.success();
        } catch (Exception e) {
            Log.v(TAG, "entry large photo worker exception", e);
            return Result.success();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Closes the adapter opened at the start of doWork, after its cursor.
            dbHelper.close();
        }
    }
}
