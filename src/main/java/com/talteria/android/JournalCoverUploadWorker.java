/*
 * Uploads the locally stored image of one journal cover to the server as a multipart request, then
 * flags the cover's row as upload complete or incomplete. enqueue uses the same unique,
 * network-constrained, KEEP scheduling as the download worker, under its own name prefix. doWork
 * reads the row and resolves the image file. It posts the file synchronously through the Retrofit
 * MediaService and interprets the response body. Retry state lives in the database flag rather
 * than in WorkManager, since every outcome after a valid id returns success.
 */
package com.talteria.android;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.MediaService;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class JournalCoverUploadWorker extends Worker {

    private static final String KEY_JOURNAL_COVER_ID = "journalCoverId";
    private static final String TAG = "JournalCoverUpWorker";

    public JournalCoverUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context, long journalCoverId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data input = new Data.Builder()
                .putLong(KEY_JOURNAL_COVER_ID, journalCoverId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JournalCoverUploadWorker.class)
                .setConstraints(constraints)
                .setInputData(input)
                .addTag("journal_cover_upload")
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("journal_cover_upload_" + journalCoverId,
                        ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing key reads as 0, which is the only case returning failure.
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
                return Result.success();
            }
            long remoteId = c.getLong(c.getColumnIndexOrThrow("remoteId"));
            long journalId = c.getLong(c.getColumnIndexOrThrow("journalId"));
            // normalUrl is treated as a file name relative to the image directory.
            String imageUrl = Utils.getImagePath(getApplicationContext()) + "/"
                    + c.getString(c.getColumnIndexOrThrow("normalUrl"));

            File imageFile = new File(imageUrl);
            // Without the file no request is made; the row is flagged incomplete instead.
            if (!imageFile.exists()) {
                Log.v(TAG, "image file missing: " + imageUrl);
                db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
                return Result.success();
            }

            MediaService mediaService = RetrofitFactory.getInstance().create(MediaService.class);
            // The part is always labelled image/jpeg, sent under form field "image" with the
            // file's own name.
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", imageFile.getName(), fileBody);

            String resultString;
            try {
                // execute() blocks, which is acceptable because doWork runs on a background
                // thread. Network errors, non-2xx responses and empty bodies all mark the row
                // incomplete.
                Response<ResponseBody> response = mediaService.uploadJournalCover(
                        journalId,
                        remoteId,
                        "talteria_android",
                        body).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body, and an IOException while reading it is caught
                    // by the handler below.
                    resultString = response.body().string();
                } else {
                    db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
                    return Result.success();
                }
            } catch (IOException e) {
                Log.v(TAG, "upload request error", e);
                db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
                return Result.success();
            }

            if (resultString == null) {
                db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
                return Result.success();
            }
            // The literal body "notFound" is treated as final and marks the upload complete, so no
            // further attempts follow.
            if (resultString.equals("notFound")) {
                db.markJournalCoverPhotoUploadComplete(journalCoverId);
                return Result.success();
            }

            // Bodies that are not JSON mark the row incomplete, as does an "error" object carrying
            // a string "message". Any other JSON marks it complete, for example {"id":5}, or
            // {"error":{}} whose missing message throws into the inner catch.
            try {
                JSONObject jObject = new JSONObject(resultString);
                String error;
                try {
                    JSONObject object = jObject.getJSONObject("error");
                    error = object.getString("message");
                    Log.v(TAG, "response included error: " + error);
                    db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
                } catch (JSONException e) {
                    db.markJournalCoverPhotoUploadComplete(journalCoverId);
                }
            } catch (JSONException e) {
                db.markJournalCoverPhotoUploadIncomplete(journalCoverId);
            }
            return Result.success();
        } finally {
            // Unlike the download worker there is no catch-all, so a runtime exception still
            // closes the cursor and adapter here before propagating.
            if (c != null && !c.isClosed()) c.close();
            db.close();
        }
    }
}
