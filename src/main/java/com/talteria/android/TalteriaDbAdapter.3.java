package com.talteria.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.talteria.android.webservice.PhotoResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for entries, photos and journal covers in one SQLite database. Local rows keep their
 * own _id, and the server's ids are held beside them (entryId, journalId, remoteId).
 */
public class TalteriaDbAdapter {

	private SQLiteDatabase mDb;

	/**
	 * Update an entry.
	 * 
	 * @param rowId entry ID
	 * @param title entry title
	 * @param body entry body
	 * @param isPrivate privacy setting
	 * @param encryptionEnabled whether encryption is mechanically available in this client
	 * @return true if successful, false otherwise
	 */
	public boolean updateEntry(long rowId, long rowJournalId, String title, String body,
			boolean isPrivate, boolean encryptionEnabled) {

		ContentValues args = new ContentValues();

		// Encrypt only if private requested and encryption is available
		boolean encrypt = isPrivate && encryptionEnabled;

		args.put("title", title);
		args.put("editBody", body);
		args.put("locked", isPrivate);
		args.put("encrypted", encrypt);
		args.put("modified", System.currentTimeMillis());

		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Update an entry's journal.
	 * 
	 * @param rowId entry ID
	 * @return true if successful, false otherwise
	 */
	public boolean moveEntryToJournal(long rowId, long rowJournalId, long journalId) {
		ContentValues args = new ContentValues();
		args.put("localJournalId", rowJournalId);
		args.put("journalId", journalId);
		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Resets appendIndex to 0 for one entry.
	 */
	public boolean clearAppendIndex(long rowId) {
		ContentValues args = new ContentValues();
		args.put("appendIndex", 0);
		return mDb.update("entries", args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Create a new photo.
	 * 
	 * @param entryLocalId local entry ID
	 * @param entryRemoteId remote entry ID
	 * @return rowId or -1 if failed
	 */
	public long createPhoto(long entryLocalId, long entryRemoteId, String refUrl, String origUrl,
			int photoPosition, long journalLocalId) {

		ContentValues args = new ContentValues();

		args.put("localEntryId", entryLocalId);
		args.put("entryId", entryRemoteId);
		args.put("smallUrl", refUrl);
		args.put("largeUrl", origUrl);
		args.put("position", photoPosition);
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		// Returns -1 if the insert fails. The entry and journal timestamps are bumped either way.
		long newPhotoId = mDb.insert("photos", null, args);

		// Update entry and journal modified timestamps
		updateEntryModified(entryLocalId);
		updateJournalLastUpdated(journalLocalId);

		return newPhotoId;

	}

	/**
	 * Merges one photo from a sync response into the local table and returns its local _id, or -1.
	 */
	public long insertOrUpdateRemotePhotoFromJson(JSONObject photo, long entryId, long localEntryId) {

		long addedId = -1;

		ContentValues photoArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		try {
			photoArgs.put("caption", photo.getString("caption"));
			photoArgs.put("entryId", entryId);
			photoArgs.put("localEntryId", localEntryId);
			photoArgs.put("position", photo.getLong("position"));
			// The server sends seconds, and local rows use System.currentTimeMillis(). Multiplying
			// by 1000 keeps both in milliseconds, so 1700000000 is stored as 1700000000000 and
			// "updated>" comparisons stay consistent.
			photoArgs.put("updated", photo.getLong("updated") * 1000);
			photoArgs.put("created", photo.getLong("created") * 1000);
			photoArgs.put("remoteId", photo.getLong("id"));

			// A "saved" action refreshes only the metadata. Status and URLs on an existing row are
			// left as they are. Any other action sets the status: "trash" becomes DEL and
			// everything else becomes ACT.
			if (!photo.getString("sync_action").equals("saved")) {

				photoArgs.put("status", (photo.getString("sync_action").equals(
						"trash") ? "DEL" : "ACT"));

				photoArgs.put("smallUrl", photo.getString("tray_url"));
				photoArgs.put("largeUrl", photo.getString("large_url"));
			}
		} catch (JSONException e) {
			Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING PHOTO ATTRIBUTES");
			Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
		}

		// Looks up the row by client_id first, since that is our own _id for a photo created on
		// this device. If the JSON has no client_id, it falls back to the server id.
		try {
			alreadyPresentLocal = fetchPhoto(photo.getLong("client_id"));
		} catch (JSONException e) {
			try {
				alreadyPresentLocal = fetchPhotoByRemoteId(photo.getLong("id"));
			} catch (JSONException e1) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING PHOTO ID");
				Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
			}
		}

		// An existing row is updated in place, and no match inserts a new row. Either way the
		// result is the local _id, or -1 if nothing was written.
		if (alreadyPresentLocal.moveToFirst()) {

			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("photos", photoArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}

		} else {
			addedId = mDb.insert("photos", null, photoArgs);
		}

		alreadyPresentLocal.close();

		return addedId;

	}

	/**
	 * Same merge as the JSON variant but from a parsed response. It always writes the URLs and
	 * never changes the status or created time.
	 */
	public long insertOrUpdateRemotePhoto(PhotoResponse.Photo photo) {

		long addedId = -1;

		ContentValues photoArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		photoArgs.put("caption", photo.getCaption());
		photoArgs.put("entryId", photo.getEntryId());
		photoArgs.put("largeUrl", photo.getLargeUrl());
		photoArgs.put("localEntryId", photo.getLocalEntryId());
		photoArgs.put("position", photo.getPosition());
		photoArgs.put("smallUrl", photo.getSmallUrl());
		photoArgs.put("updated", photo.getUpdated() * 1000);
		photoArgs.put("remoteId", photo.getId());

		// Prefers the local id when the server echoes one back, so a photo uploaded from here
		// matches its own row rather than creating a duplicate.
		if (photo.hasLocalId()) {
			alreadyPresentLocal = fetchPhoto(photo.getLocalId());
		} else {
			alreadyPresentLocal = fetchPhotoByRemoteId(photo.getId());
		}

		if (alreadyPresentLocal.moveToFirst()) {

			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("photos", photoArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}

		} else {
			addedId = mDb.insert("photos", null, photoArgs);
		}

		alreadyPresentLocal.close();

		return addedId;

	}

	/**
	 * Copies the server id onto every photo of a local entry, for photos created before that entry
	 * had one.
	 */
	public boolean updateRemoteEntryIdForPhotos(long rowIdLocalEntry, long remoteEntryId) {
		ContentValues args = new ContentValues();
		args.put("entryId", remoteEntryId);
		return mDb.update("photos", args, "localEntryId=" + rowIdLocalEntry, null) > 0;
	}

	/**
	 * Delete the given photo.
	 * 
	 * @param id photo ID
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePhoto(long id, long entryLocalId, long journalLocalId) {

		Cursor entryCursor = fetchPhoto(id);
		// Returns true when no row with this id exists, so a missing photo counts as already
		// deleted.
		boolean rowsDeleted = true;

		if (entryCursor.moveToFirst()) {

			// Delete outright if the photo hasn't been synced yet, otherwise detach it by clearing its position
			if (entryCursor.getLong(entryCursor.getColumnIndexOrThrow("remoteId")) == 0) {
				rowsDeleted = mDb.delete("photos", "_id=" + id, null) > 0;
			} else {
				ContentValues args = new ContentValues();
				args.put("position", 0);
				args.put("updated", System.currentTimeMillis());
				rowsDeleted = mDb.update("photos", args, "_id=" + id, null) > 0;
			}

			// Entry and journal timestamps move only when a row actually changed.
			if (rowsDeleted) {
				// Update entry modified timestamp
				updateEntryModified(entryLocalId);
				// Update journal modified timestamp
				updateJournalLastUpdated(journalLocalId);
			}

		}

		entryCursor.close();

		return rowsDeleted;

	}

	/**
	 * Remove a photo from the database, permanently.
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePhotoPermanent(long id) {
		return mDb.delete("photos", "_id=" + id, null) > 0;
	}

	/**
	 * Delete all photos attached to this entry.
	 * 
	 * @param entryLocalId local ID for this entry
	 * @return true if successfully deleted
	 */

	public boolean deletePhotosForEntry(long entryLocalId) {
		return mDb.delete("photos", "localEntryId=" + entryLocalId, null) > 0;
	}

	/**
	 * Return all photos.
	 * 
	 */
	public Cursor fetchAllPhotos() {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created" }, null, null, null, null, null);
	}

	/**
	 * Get all photos for an entry
	 * 
	 * @param entryLocalId local ID for entry
	 * @return cursor pointing to photos
	 */
	public Cursor fetchAllPhotosForEntry(long entryLocalId) {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated" },
				"localEntryId=" + entryLocalId + " AND position>0 AND " +
						"status='ACT'", null, null, null, "position ASC");
	}

	/**
	 * Get the first photo URL for a given set of entries
	 * 
	 * @param entryLocalIds local IDs for entries, comma separated
	 * @return cursor pointing to photos
	 */
	public Cursor fetchFirstAttachedPhotosForEntries(String entryLocalIds) {

		// An empty list would give "IN ()", which SQLite rejects. This query returns an empty
		// cursor with the same columns instead.
		if (entryLocalIds == null || entryLocalIds.trim().length() == 0) {
			return mDb.rawQuery("SELECT localEntryId, _id, largeUrl, smallUrl " +
					"FROM photos " +
					"WHERE 1=0", null);
		}

		// Finds each entry's lowest positive position among active photos, then joins back to get
		// that photo. Two active photos sharing that position give two rows for one entry.
		String query = "SELECT p.localEntryId, p._id, p.largeUrl, p.smallUrl " +
				"FROM photos p " +
				"INNER JOIN (" +
				"  SELECT localEntryId, MIN(position) AS min_position " +
				"  FROM photos " +
				"  WHERE status='ACT' " +
				"AND position>0 " +
				"AND localEntryId IN (" + entryLocalIds + ") " +
				"  GROUP BY localEntryId) first_photo ON p.localEntryId = first_photo.localEntryId " +
				"AND p.position = first_photo.min_position " +
				"WHERE p.status='ACT'";

		return mDb.rawQuery(query, null);
	}

	/**
	 * Returns every photo of the entry changed after the given millisecond time, including hidden
	 * and DEL ones, so removals are included too.
	 */
	public Cursor fetchAllChangedPhotosForEntry(long entryLocalId, long updated) {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created", "status" },
				"localEntryId=" + entryLocalId + " AND updated>" + updated, null, null, null, "position ASC");
	}

	/**
	 * Boolean columns are stored as 0/1, so upload_pending=1 matches rows marked by
	 * markPhotoUploadIncomplete.
	 */
	public Cursor fetchAllPhotosPendingUpload() {
		return mDb.query("photos", new String[] { "_id", "remoteId",
				"entryId", "localEntryId", "caption", "position",
				"smallUrl", "largeUrl", "updated", "created", "status" },
				"upload_pending=1", null, null, null, "position ASC");
	}

	/**
	 * Return a Cursor pointing to the photo with the given ID.
	 * 
	 * @param id photo ID
	 * @return Cursor pointing to matched photo
	 */
	public Cursor fetchPhoto(long id) throws SQLException {
		// The cursor comes back already on its first row when one exists. Callers still check
		// moveToFirst() to tell whether a match was found.
		Cursor mCursor =
				mDb.query(true, "photos", new String[] { "_id", "remoteId",
						"entryId", "localEntryId", "caption", "position",
						"smallUrl", "largeUrl", "updated", "upload_pending" }, "_id=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the photo with the given remote ID.
	 * 
	 * @param id remote photo ID
	 * @return Cursor pointing to matched photo
	 */
	public Cursor fetchPhotoByRemoteId(long id) throws SQLException {
		Cursor mCursor =
				mDb.query(true, "photos", new String[] { "_id", "remoteId",
						"entryId", "localEntryId", "caption", "position",
						"smallUrl", "largeUrl", "updated" }, "remoteId=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the photo properties.
	 * 
	 * @param entryId associated entry ID
	 * @param smallUrl small size URL
	 * @param largeUrl large size URL
	 * @param caption photo caption
	 * @return true if the entry was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhoto(long id, long entryId, String smallUrl, String largeUrl, String caption,
			long position) {

		ContentValues args = new ContentValues();
		args.put("entryId", entryId);
		args.put("smallUrl", smallUrl);
		args.put("largeUrl", largeUrl);
		args.put("caption", caption);
		args.put("position", position);
		args.put("updated", System.currentTimeMillis());

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the large photo URL.
	 * 
	 * @param id photo row ID
	 * 
	 * @param largeUrl large size URL
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhotoLargeUrl(long id, String largeUrl) {

		ContentValues args = new ContentValues();
		args.put("largeUrl", largeUrl);

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the small photo URL.
	 * 
	 * @param id photo row ID
	 * 
	 * @param smallUrl small size URL
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean updatePhotoSmallUrl(long id, String smallUrl) {

		ContentValues args = new ContentValues();
		args.put("smallUrl", smallUrl);

		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the photo's upload completion status
	 * 
	 * @param id photo row ID
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean markPhotoUploadComplete(long id) {
		ContentValues args = new ContentValues();
		args.put("upload_pending", false);
		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the photo's upload completion status
	 * 
	 * @param id photo row ID
	 * 
	 * @return true if the photo was successfully updated, false otherwise
	 * 
	 */
	public boolean markPhotoUploadIncomplete(long id) {
		ContentValues args = new ContentValues();
		args.put("upload_pending", true);
		return mDb.update("photos", args, "_id=" + id, null) > 0;
	}

	/**
	 * Check whether any photo uses the given small URL.
	 * 
	 * @param smallUrl small photo URL
	 * @return true if in use, false otherwise
	 */
	public boolean isPhotoInUse(String smallUrl) {

		final String[] columns = new String[] { "_id" };
		final String selection = "smallUrl LIKE ?";

		Cursor c = mDb.query("photos", columns, selection,
				new String[] { smallUrl }, null, null, null, null);

		// The cursor is closed on both paths before returning.
		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}

		c.close();
		return false;
	}

	public long createJournalCover(long localJournalId, long serverJournalId, String name, String normalUrl, String startColour, String endColour) {
		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", serverJournalId);
		args.put("name", name);
		args.put("normalUrl", normalUrl);
		args.put("start_colour", startColour);
		args.put("end_colour", endColour);
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long newCoverId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return newCoverId;
	}

	/**
	 * Merges one cover from a sync response. normalUrl comes from the caller rather than the JSON,
	 * and it is written only when sync_action is not "saved".
	 */
	public long insertOrUpdateRemoteJournalCoverFromJson(JSONObject cover, long localJournalId, long serverJournalId, String normalUrl) {

		long addedId = -1;
		ContentValues coverArgs = new ContentValues();
		Cursor alreadyPresentLocal = null;

		try {
			coverArgs.put("remoteId", cover.getLong("id"));
			coverArgs.put("localJournalId", localJournalId);
			coverArgs.put("journalId", serverJournalId);
			coverArgs.put("name", cover.getString("name"));
			coverArgs.put("start_colour", cover.getString("start_colour"));
			coverArgs.put("end_colour", cover.getString("end_colour"));
			coverArgs.put("updated", cover.getLong("updated") * 1000);
			coverArgs.put("created", cover.getLong("created") * 1000);
			coverArgs.put("remoteId", cover.getLong("id"));
			if (!cover.getString("sync_action").equals("saved")) {
				coverArgs.put("normalUrl", normalUrl);
			}
		} catch (JSONException e) {
			Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL COVER ATTRIBUTES");
			Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
		}

		// Matches by client_id first and by server id second, as with photos.
		try {
			alreadyPresentLocal = fetchJournalCover(cover.getLong("client_id"));
		} catch (JSONException e) {
			try {
				alreadyPresentLocal = fetchJournalCoverByRemoteId(cover.getLong("id"));
			} catch (JSONException e1) {
				Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL COVER ID");
				Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
			}
		}

		if (alreadyPresentLocal.moveToFirst()) {
			addedId = alreadyPresentLocal.getLong(alreadyPresentLocal.getColumnIndexOrThrow("_id"));
			if (mDb.update("journal_covers", coverArgs, "_id=" + addedId, null) <= 0) {
				addedId = -1;
			}
		} else {
			addedId = mDb.insert("journal_covers", null, coverArgs);
		}

		alreadyPresentLocal.close();
		return addedId;

	}

	/**
	 * Return a Cursor pointing to the journal cover photo with the given ID.
	 *
	 * @param id cover photo ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCover(long id) throws SQLException {
		Cursor mCursor =
				mDb.query(true, "journal_covers", new String[] { "_id", "remoteId",
						"journalId", "localJournalId", "name",
						"normalUrl", "start_colour", "end_colour",
						"updated", "created" }, "_id=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the journal cover photo with the given remote ID.
	 *
	 * @param id remote cover photo ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCoverByRemoteId(long id) throws SQLException {
		Cursor mCursor =
				mDb.query(true, "journal_covers", new String[] { "_id", "remoteId",
						"journalId", "localJournalId", "name",
						"normalUrl", "start_colour", "end_colour",
						"updated", "created" }, "remoteId=" + id,
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to the cover photo of the given journal.
	 *
	 * @param localId local journal ID
	 * @return Cursor pointing to matched cover photo
	 */
	public Cursor fetchJournalCoverForJournal(long localId) {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "localJournalId=" + localId, null, null, null, null);
	}

	/**
	 * Return a Cursor pointing to all journal covers
	 *
	 * @return Cursor pointing to journal covers
	 */
	public Cursor fetchAllJournalCovers() {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, null, null, null, null, null);
	}

	public Cursor fetchChangedJournalCoverForJournal(long localId, long updated) {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "localJournalId=" + localId + " AND updated>" + updated, null, null, null, null);
	}

	/**
	 * Covers marked with markJournalCoverPhotoUploadIncomplete, stored as 1.
	 */
	public Cursor fetchAllJournalCoversPendingUpload() {
		return mDb.query("journal_covers", new String[] { "_id", "remoteId",
				"journalId", "localJournalId", "name",
				"normalUrl", "start_colour", "end_colour", "updated",
				"created" }, "upload_pending=1", null, null, null, null);
	}

	/**
	 * Update the cover photo's upload completion status
	 *
	 * @param id cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean markJournalCoverPhotoUploadComplete(long id) {
		ContentValues args = new ContentValues();
		args.put("upload_pending", false);
		return mDb.update("journal_covers", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update the cover photo's upload completion status
	 *
	 * @param id cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean markJournalCoverPhotoUploadIncomplete(long id) {
		ContentValues args = new ContentValues();
		args.put("upload_pending", true);
		return mDb.update("journal_covers", args, "_id=" + id, null) > 0;
	}

	/**
	 * Update a journal's cover
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverUrl(long rowId, String url, String type, long localJournalId) {

		ContentValues args = new ContentValues();
		args.put("normalUrl", url);
		args.put("name", type);
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}

	/**
	 * Update a journal's cover
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverUrlFromRemote(long rowId, String url, String type, long localJournalId) {

		ContentValues args = new ContentValues();
		args.put("normalUrl", url);
		args.put("name", type);
		args.put("start_colour", "");
		args.put("end_colour", "");

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		return updatedCover;
	}

	/**
	 * Creates an image cover with no colours.
	 */
	public long createCustomJournalCover(long localJournalId, long remoteJournalId, String normalUrl, String name) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", name);
		args.put("normalUrl", normalUrl);
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	public long createRedJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "red");
		args.put("normalUrl", "");
		args.put("start_colour", "#FF795F");
		args.put("end_colour", "#DD454A");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	public long createBlueJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "blue");
		args.put("normalUrl", "");
		args.put("start_colour", "#47ABED");
		args.put("end_colour", "#1D65B8");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	public long createGreenJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "green");
		args.put("normalUrl", "");
		args.put("start_colour", "#1ABD9C");
		args.put("end_colour", "#1697A1");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	public long createOrangeJournalCover(long localJournalId, long remoteJournalId) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", "orange");
		args.put("normalUrl", "");
		args.put("start_colour", "#F29C11");
		args.put("end_colour", "#E67D22");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * A stock cover is identified only by its name, with no URL or colours.
	 */
	public long createStockPhotoJournalCover(long localJournalId, long remoteJournalId, String photoName) {

		ContentValues args = new ContentValues();
		args.put("localJournalId", localJournalId);
		args.put("journalId", remoteJournalId);
		args.put("name", photoName);
		args.put("normalUrl", "");
		args.put("start_colour", "");
		args.put("end_colour", "");
		args.put("updated", System.currentTimeMillis());
		args.put("created", System.currentTimeMillis());

		long rowId = mDb.insert("journal_covers", null, args);

		// Update journal modified timestamp
		updateJournalLastUpdated(localJournalId);

		return rowId;

	}

	/**
	 * Update a journal's color to red
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverToRed(long rowId, long localJournalId) {

		ContentValues args = new ContentValues();
		args.put("name", "red");
		args.put("normalUrl", "");
		args.put("start_colour", "#FF795F");
		args.put("end_colour", "#DD454A");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}

	/**
	 * Update a journal's color to blue
	 *
	 * @param rowId cover row ID
	 *
	 * @return true if the cover was successfully updated, false otherwise
	 *
	 */
	public boolean updateJournalCoverToBlue(long rowId, long localJournalId) {

		ContentValues args = new ContentValues();
		args.put("name", "blue");
		args.put("normalUrl", "");
		args.put("start_colour", "#47ABED");
		args.put("end_colour", "#1D65B8");
		args.put("updated", System.currentTimeMillis());

		boolean updatedCover = mDb.update("journal_covers", args, "_id=" + rowId, null) > 0;

		if (updatedCover) {
			// Update journal modified timestamp
			updateJournalLastUpdated(localJournalId);
		}

		return updatedCover;
	}

}
