/*
 * Downloads one journal cover image into local storage and records the local file name on the
 * cover's database row. enqueue schedules a unique, network-constrained request keyed by cover id,
 * and doWork reads that id back from the input data. doWork then loads the row, screens the remote
 * URL, derives a local file name, and reuses or downloads the file. It updates the row and
 * announces the result through a local broadcast. The database adapter and cursor opened at the
 * start are closed in the finally block on every path that follows.
 */
package com.talteria.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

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

import java.io.File;

public class JournalCoverDownloadWorker extends Worker {

    private static final String KEY_JOURNAL_COVER_ID = "journalCoverId";
    private static final String TAG = "JournalCoverDlWorker";
    private static final String ACTION_JOURNAL_COVER_DOWNLOADED = "com.talteria.android.JOURNAL_COVER_DOWNLOADED";

    public JournalCoverDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The unique name embeds the cover id, and the policy is KEEP, so enqueueing again for an id
     * whose work is still pending or running is ignored rather than replacing it.
     */
    public static void enqueue(Context context, long journalCoverId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data input = new Data.Builder()
                .putLong(KEY_JOURNAL_COVER_ID, journalCoverId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JournalCoverDownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(input)
                .addTag("journal_cover_download")
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("journal_cover_download_" + journalCoverId,
                        ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing key reads as 0, so absent or non-positive ids are the only case that returns
        // failure; every later outcome returns success.
        long journalCoverId = getInputData().getLong(KEY_JOURNAL_COVER_ID, 0L);
        if (journalCoverId <= 0) {
            Log.v(TAG, "missing journalCoverId input");
            return Result.failure();
        }

        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(getApplicationContext()).open();
        Cursor c = db.fetchJournalCover(journalCoverId);
        try {
            if (!c.moveToFirst()) {
                Log.v(TAG, "journal cover not found: " + journalCoverId);
                // A deleted or unknown cover counts as finished, so the work is not rerun.
                return Result.success();
            }
            String remoteUrl = c.getString(c.getColumnIndexOrThrow("normalUrl"));
            long localJournalId = c.getLong(c.getColumnIndex("localJournalId"));

            // URLs rejected by this check leave the row unchanged and schedule nothing further.
            if (!Utils.isAllowedRemoteImageUrl(remoteUrl)) {
                Log.v(TAG, "skip cover download for non-remote or untrusted url: " + remoteUrl);
                return Result.success();
            }

            String localName;
            if (remoteUrl.contains("?")) {
                localName = "jc_"
                        + remoteUrl.substring(remoteUrl.lastIndexOf('/', remoteUrl.indexOf('?')) + 1,
                        remoteUrl.indexOf('?'));
            } else {
                localName = "jc_" + remoteUrl.substring(remoteUrl.lastIndexOf('/') + 1);
            }

            // Names depend only on the last path segment, so any URLs ending in the same segment
            // map to the same file, and a file already present skips the download.
            File existing = new File(Utils.getImagePath(getApplicationContext()), localName);
            boolean success = existing.exists();
            if (!success) {
                success = Utils.downloadImageToFile(remoteUrl, localName, getApplicationContext());
            }

            if (!success) {
                Log.v(TAG, "journal cover download failed (will retry on next trigger): " + remoteUrl);
                // Return success so WorkManager does not retry this request.
                return Result.success();
            }

            // The row is updated only once the file is known to exist locally.
            db.updateJournalCoverUrlFromRemote(journalCoverId, localName, localName, localJournalId);

            // The "path" extra holds the bare file name, not a full path, and the id uses the same
            // key as the input data.
            Intent broadcast = new Intent(ACTION_JOURNAL_COVER_DOWNLOADED);
            broadcast.putExtra("path", localName);
            broadcast.putExtra(KEY_JOURNAL_COVER_ID, journalCoverId);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);

            return Result.success();
        } catch (Exception e) {
            Log.v(TAG, "journal cover download worker exception", e);
            return Result.success();
        } finally {
            // The cursor is closed before the adapter that produced it.
            if (c != null && !c.isClosed()) c.close();
            db.close();
        }
    }
}
