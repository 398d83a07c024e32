/*
 * Uploads the local small image of one photo row with a PUT to its remote entry photo. This
 * happens only when the row's upload_pending is positive, and the work ends by recording the
 * upload state on the row. The remote journal id is read from the local entry the photo belongs
 * to. Missing remote ids and a "notFound" reply mark the upload complete. A null reply, an
 * unsuccessful response or unparsable JSON marks it incomplete, and a successful PhotoResponse
 * marks it complete.
 */
package com.talteria.android;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talteria.android.webservice.PhotoResponse;
import com.talteria.android.webservice.RestClient;

import oauth.signpost.OAuthConsumer;

public class ImageUploaderService extends IntentService {

	private final int MAX_ATTEMPTS = 15;

	public ImageUploaderService() {
		super("ImageUploaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TalteriaDbAdapter dbHelper = TalteriaDbAdapter.getInstance(this
				.getApplicationContext()).open();
		OAuthConsumer consumer = ((TalteriaApplication) getApplication())
				.getConsumer();
		RestClient restClient = new RestClient("https://api.journal-service.example/api/");

		// Retrieve args from ID
		long rowId = intent.getLongExtra("_id", 0);

		Cursor photo = dbHelper.fetchPhoto(rowId);
		if (photo.moveToFirst()) {
			boolean uploadPending = photo.getLong(photo
					.getColumnIndexOrThrow("upload_pending")) > 0;

			if (uploadPending) {
				long remotePhotoId = photo.getLong(photo
						.getColumnIndexOrThrow("remoteId"));
				long remoteEntryId = photo
						.getLong(photo
								.getColumnIndexOrThrow("entryId"));

				Cursor entry = dbHelper
						.fetchEntry(photo
								.getLong(photo
										.getColumnIndexOrThrow("localEntryId")));
				// This stays 0 when the local entry row is not found.
				long remoteJournalId = 0;
				if (entry.moveToFirst()) {
					remoteJournalId = entry
							.getLong(entry
									.getColumnIndexOrThrow("journalId"));
				}
				entry.close();

				// Any zero id ends the work, and the row is marked complete here, just as after a
				// successful upload.
				if (remoteJournalId == 0 || remoteEntryId == 0
						|| remotePhotoId == 0) {
					Log.v("ImageUploaderService", "No remote ID, waiting");
					dbHelper.markPhotoUploadComplete(rowId);
					photo.close();
					dbHelper.close();
					return;
				}

				// Prepare params
				String imageUrl = Utils.getImagePath(this)
						+ "/"
						+ photo.getString(photo
								.getColumnIndexOrThrow("smallUrl"));

				// Example: journal 5, entry 12 and photo 40 give
				// "journals/5/entries/12/photos/40".
				String urlExtension = "journals/" + remoteJournalId
						+ "/entries/" + remoteEntryId + "/photos/"
						+ remotePhotoId;
				String params = "client=talteria_android";

				String response = restClient.putPhoto(consumer, urlExtension,
						params, imageUrl);

				if (response == null) {
					Log.v("ImageUploaderService",
							"response returned was null");
					dbHelper.markPhotoUploadIncomplete(rowId);
					photo.close();
					dbHelper.close();
					return;
				}

				if (response.equals("notFound")) {
					// Not found remotely: mark complete so the upload
					// isn't retried.
					Log.v("ImageUploaderService",
							"response returned was 'not found'");
					dbHelper.markPhotoUploadComplete(rowId);
					photo.close();
					dbHelper.close();
					return;
				}

				try {
					PhotoResponse pr = new Gson().fromJson(response,
							PhotoResponse.class);
					// Gson returns null for empty input, and the null check treats that case as an
					// error.
					if (pr != null && pr.isSuccess()) {
						dbHelper.markPhotoUploadComplete(rowId);
					} else {
						Log.v("ImageUploaderService",
								"we got back an error");
						dbHelper.markPhotoUploadIncomplete(rowId);
					}
				} catch (JsonParseException parseError) {
					Log.v("ImageUploaderService",
							"we got back an error");
					dbHelper.markPhotoUploadIncomplete(rowId);
				}
			}
		}
		photo.close();
		dbHelper.close();
	}
}
