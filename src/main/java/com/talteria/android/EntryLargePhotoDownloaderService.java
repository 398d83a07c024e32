/*
 * Downloads the large image of one photo row, named by the "_id" extra, but only when the row's
 * largeUrl contains "http". The image is decoded into a bitmap and saved under the URL's last path
 * segment, without any query string. The row's largeUrl is then rewritten to that file name, and
 * ENTRY_COVER_PHOTO_DOWNLOADED is broadcast locally. IntentService handles one intent at a time on
 * its worker thread. The database adapter is opened at the start and closed on every exit path.
 */
package com.talteria.android;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class EntryLargePhotoDownloaderService extends IntentService {

	private final int MAX_ATTEMPTS = 15;
	/**
	 * Holds the bitmap decoded by the latest download; it is null when the stream could not be
	 * decoded, and in that case nothing is saved or broadcast.
	 */
	private Bitmap mImage;

	public EntryLargePhotoDownloaderService() {
		super("EntryLargePhotoDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TalteriaDbAdapter dbHelper = TalteriaDbAdapter.getInstance(this
				.getApplicationContext()).open();

		// Retrieve photo ID and position from the intent
		long photoId = intent.getLongExtra("_id", 0);
		// Position defaults to 1 and is only echoed back in the broadcast.
		int position = intent.getIntExtra("position", 1);

		Cursor cPhoto = dbHelper.fetchPhoto(photoId);
		if (cPhoto.moveToFirst()) {
			String filename = cPhoto.getString(cPhoto.getColumnIndexOrThrow("largeUrl"));

			// The check matches "http" anywhere in the string, so a row already rewritten to a
			// bare file name is skipped and only the cursor and database are closed.
			if (filename.contains("http")) {
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(filename);
				} catch (MalformedURLException e) {
					// Nothing can be fetched from an address that does not parse.
					e.printStackTrace();
					cPhoto.close();
					dbHelper.close();
					return;
				}
				HttpURLConnection conn = null;
				try {
					// Download the file
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					this.mImage = BitmapFactory
							.decodeStream(new JournalUnlock.FlushedInputStream(is));

					String destinationFile;
					// Example: ".../photos/abc.jpg?sig=1" takes the last '/' before the '?' and
					// gives "abc.jpg"; without a query, ".../abc.jpg" also gives "abc.jpg".
					if (filename.contains("?")) {
						destinationFile = filename.substring(
								filename.lastIndexOf('/', filename.indexOf('?')) + 1,
								filename.indexOf('?'));
					} else {
						destinationFile = filename.substring(filename
								.lastIndexOf('/') + 1);
					}
					if (mImage != null) {
						if (Utils.saveImage(mImage, destinationFile,
								getApplicationContext())) {
							// The row is updated only after a successful save, so a failed write
							// keeps the remote URL for a later attempt.
							dbHelper.updatePhotoLargeUrl(photoId,
									destinationFile);
							// Receivers get the local file name, the photo id and the position
							// they passed in.
							Intent i = new Intent(
									"com.talteria.android.ENTRY_COVER_PHOTO_DOWNLOADED");
							i.putExtra("path", destinationFile);
							i.putExtra("photoId", photoId);
							i.putExtra("position", position);
							LocalBroadcastManager instance = LocalBroadcastManager
									.getInstance(this);
							instance.sendBroadcast(i);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}

		// Runs on every path but the malformed address, including after a caught download error.
		if (cPhoto != null && !cPhoto.isClosed()) {
			cPhoto.close();
		}
		dbHelper.close();

	}
}
