/*
 * Fetches the normal image of one journal cover row, given by the "_id" extra, and stores it
 * locally as "jc_" plus the URL's last path segment. The cover row is then pointed at that file,
 * and JOURNAL_COVER_DOWNLOADED is broadcast. When that file already exists, the download is
 * skipped but the update and broadcast still happen. A normalUrl that fails
 * isAllowedRemoteImageUrl ends the work with no change.
 */
package com.talteria.android;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JournalCoverDownloaderService extends IntentService {

	private final int MAX_ATTEMPTS = 15;

	public JournalCoverDownloaderService() {
		super("JournalCoverDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TalteriaDbAdapter dbHelper = TalteriaDbAdapter.getInstance(this
				.getApplicationContext()).open();

		// Retrieve args from ID
		long journalCoverId = intent.getLongExtra("_id", 0);

		Cursor cJournalCover = dbHelper.fetchJournalCover(journalCoverId);
		if (cJournalCover.moveToFirst()) {
			String imageUrl = cJournalCover.getString(cJournalCover
					.getColumnIndexOrThrow("normalUrl"));
			// This value is passed on to updateJournalCoverUrlFromRemote together with the local
			// file name.
			long localJournalId = cJournalCover.getLong(cJournalCover
					.getColumnIndex("localJournalId"));

			// Only the app's image hosts are fetched; any other normalUrl ends the work with no
			// change.
			if (!Utils.isAllowedRemoteImageUrl(imageUrl)) {
				cJournalCover.close();
				dbHelper.close();
				return;
			}

			String destinationFile;
			if (imageUrl.contains("?")) {
				destinationFile = "jc_"
						+ imageUrl.substring(imageUrl.lastIndexOf('/', imageUrl.indexOf('?')) + 1,
								imageUrl.indexOf('?'));
			} else {
				destinationFile = "jc_"
						+ imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
			}

			File f = new File(Utils.getImagePath(this.getApplicationContext()),
					destinationFile);
			// The cache key is the file name alone, so two URLs that end in the same name share
			// one local file.
			if (!f.exists()) {
				// Download the file
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(
							imageUrl).openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					Bitmap image = BitmapFactory
							.decodeStream(new JournalUnlock.FlushedInputStream(is));
					// An undecodable image or a failed save leaves the row pointing at the remote URL
					// and sends no broadcast.
					if (image != null && Utils.saveImage(image, destinationFile, this)) {
						// Both URL arguments receive the same local file name.
						dbHelper.updateJournalCoverUrlFromRemote(
								journalCoverId, destinationFile,
								destinationFile, localJournalId);

						Intent i = new Intent(
								"com.talteria.android.JOURNAL_COVER_DOWNLOADED");
						i.putExtra("path", destinationFile);
						i.putExtra("journalCoverId", journalCoverId);
						LocalBroadcastManager instance = LocalBroadcastManager
								.getInstance(getApplicationContext());
						instance.sendBroadcast(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			} else {
				// When the file is already cached, the row is updated and the broadcast is sent
				// with no network access.
				dbHelper.updateJournalCoverUrlFromRemote(journalCoverId,
						destinationFile, destinationFile, localJournalId);
				Intent i = new Intent("com.talteria.android.JOURNAL_COVER_DOWNLOADED");
				i.putExtra("path", destinationFile);
				i.putExtra("journalCoverId", journalCoverId);
				LocalBroadcastManager instance = LocalBroadcastManager
						.getInstance(getApplicationContext());
				instance.sendBroadcast(i);
			}
		}

		cJournalCover.close();
		dbHelper.close();
	}
}
