/*
 * Uploads the local image of one journal cover row with a PUT and records the outcome on the row.
 * A null reply marks the upload incomplete, and "notFound" marks it complete. A JSON reply with an
 * "error" object marks it incomplete, and one without such an object marks it complete. A reply
 * that is not JSON marks it incomplete.
 */
package com.talteria.android;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.talteria.android.webservice.RestClient;

import oauth.signpost.OAuthConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalCoverUploaderService extends IntentService {

	private final int MAX_ATTEMPTS = 15;

	public JournalCoverUploaderService() {
		super("JournalCoverUploaderService");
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

		Cursor journalCover = dbHelper.fetchJournalCover(rowId);
		if (journalCover.moveToFirst()) {
			long remoteJournalCoverId = journalCover
					.getLong(journalCover
							.getColumnIndexOrThrow("remoteId"));
			long remoteJournalId = journalCover
					.getLong(journalCover
							.getColumnIndexOrThrow("journalId"));

			// Prepare params
			String imageUrl = Utils.getImagePath(getApplicationContext())
					+ "/"
					+ journalCover.getString(journalCover
							.getColumnIndexOrThrow("normalUrl"));

			// Example: remote journal 7 and cover 3 give "journals/7/journal_cover/3".
			String urlExtension = "journals/" + remoteJournalId
					+ "/journal_cover/" + remoteJournalCoverId;
			String params = "client=talteria_android";

			String response = restClient.putPhoto(consumer, urlExtension,
					params, imageUrl);

			if (response == null) {
				Log.v("JournalCoverUploaderService",
						"response returned was null");
				dbHelper.markJournalCoverPhotoUploadIncomplete(rowId);
				journalCover.close();
				dbHelper.close();
				return;
			}

			if (response.equals("notFound")) {
				// Not found remotely: mark complete so the upload isn't
				// retried.
				Log.v("JournalCoverUploaderService",
						"response returned was 'not found'");
				dbHelper.markJournalCoverPhotoUploadComplete(rowId);
				journalCover.close();
				dbHelper.close();
				return;
			}

			JSONObject journalCoverResponse;
			try {
				journalCoverResponse = new JSONObject(response);
				// A JSONException from either lookup lands in the inner catch and marks the upload
				// complete. This covers an absent "error" key, and also an error object that has
				// no "message".
				try {
					JSONObject error = journalCoverResponse
							.getJSONObject("error");
					Log.v("JournalCoverUploaderService",
							"response returned included error: "
									+ error.getString("message"));
					dbHelper.markJournalCoverPhotoUploadIncomplete(rowId);
				} catch (JSONException e) {
					// no error object here, mark complete
					dbHelper.markJournalCoverPhotoUploadComplete(rowId);
				}
			} catch (JSONException e) {
				// Only a reply that cannot be parsed as a JSON object reaches here.
				Log.v("JournalCoverUploaderService",
						"response returned could not be parsed");
				dbHelper.markJournalCoverPhotoUploadIncomplete(rowId);
			}
		}
		journalCover.close();
		dbHelper.close();
	}

}
