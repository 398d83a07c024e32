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

/**
 * Caches a photo's thumbnail locally as "thumb_" plus the remote file name and repoints the row's
 * URLs to local files.
 */
public class ImageDownloaderService extends IntentService {

	private final int MAX_ATTEMPTS = 15;

	public ImageDownloaderService() {
		super("ImageDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TalteriaDbAdapter dbHelper = TalteriaDbAdapter.getInstance(this
				.getApplicationContext()).open();

		// Retrieve args from ID
		long photoId = intent.getLongExtra("_id", 0);

		Cursor cPhoto = dbHelper.fetchPhoto(photoId);
		if (cPhoto.moveToFirst()) {
			String imageUrl = cPhoto.getString(cPhoto
					.getColumnIndexOrThrow("smallUrl"));

			// Only URLs on an allowed image host are fetched; any other smallUrl, including one
			// already rewritten to a local name, ends the work here.
			if (!Utils.isAllowedRemoteImageUrl(imageUrl)) {
				cPhoto.close();
				dbHelper.close();
				return;
			}

			String destinationFile;
			if (imageUrl.contains("?")) {
				destinationFile = "thumb_"
						+ imageUrl.substring(imageUrl.lastIndexOf('/', imageUrl.indexOf('?')) + 1,
								imageUrl.indexOf('?'));
			} else {
				destinationFile = "thumb_"
						+ imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
			}

			File f = new File(Utils.getImagePath(this.getApplicationContext()),
					destinationFile);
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
					// saveImage gives false for an undecodable (null) bitmap or a failed write;
					// the row then keeps its remote URL and no broadcast is sent.
					if (Utils.saveImage(image, destinationFile, this)) {
						dbHelper.updatePhotoSmallUrl(photoId, destinationFile);

						Intent i = new Intent("com.talteria.android.THUMBNAIL_DOWNLOADED");
						i.putExtra("path", destinationFile);
						i.putExtra("photoId", photoId);
						LocalBroadcastManager instance = LocalBroadcastManager
								.getInstance(this);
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
				imageUrl = cPhoto.getString(cPhoto
						.getColumnIndexOrThrow("largeUrl"));
				String largeUrl;
				if (imageUrl.contains("?")) {
					largeUrl = imageUrl.substring(
							imageUrl.lastIndexOf('/', imageUrl.indexOf('?')) + 1,
							imageUrl.indexOf('?'));
				} else {
					largeUrl = imageUrl.substring(imageUrl
							.lastIndexOf('/') + 1);
				}

				f = new File(
						Utils.getImagePath(this.getApplicationContext()),
						largeUrl);
				// Keep the remote URL if the large image isn't stored locally
				if (!f.exists()) {
					largeUrl = imageUrl;
				}
				dbHelper.updatePhotoSmallUrl(photoId, destinationFile);
				dbHelper.updatePhotoLargeUrl(photoId, largeUrl);
			}
		}
		cPhoto.close();
		dbHelper.close();
	}
}
