package com.talteria.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteriaDbAdapter {

    private SQLiteDatabase mDb;

    public boolean updateJournalCoverToGreen(long coverId, long journalId) {
        ContentValues args = new ContentValues();
        args.put("name", "green");
        args.put("normalUrl", "");
        args.put("start_colour", "#1ABD9C");
        args.put("end_colour", "#1697A1");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    public boolean updateJournalCoverToOrange(long coverId, long journalId) {
        ContentValues args = new ContentValues();
        args.put("name", "orange");
        args.put("normalUrl", "");
        args.put("start_colour", "#F29C11");
        args.put("end_colour", "#E67D22");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    public boolean updateJournalCoverToStockPhoto(long coverId, long journalId, String thumbnailUrl) {
        ContentValues args = new ContentValues();
        args.put("name", thumbnailUrl);
        args.put("normalUrl", "");
        args.put("start_colour", "");
        args.put("end_colour", "");
        args.put("updated", System.currentTimeMillis());

        boolean success = mDb.update("journal_covers", args, "_id=" + coverId, null) > 0;
        if (success) updateJournalLastUpdated(journalId);
        return success;
    }

    public long createTag(String tagString) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", tagString);
        initialValues.put("updated", System.currentTimeMillis());
        initialValues.put("created", System.currentTimeMillis());

        return mDb.insert("tags", null, initialValues);
    }

    public boolean updateTagUpdatedAt(long tagId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("updated", System.currentTimeMillis());

        return mDb.update("tags", initialValues, "_id=" + tagId, null) > 0;
    }

    public long insertOrUpdateRemoteTagFromJson(JSONObject object) {
        ContentValues initialValues = new ContentValues();
        Cursor existingTag = null;

        try {
            initialValues.put("remoteId", object.getLong("id"));
            initialValues.put("name", object.getString("name"));
            initialValues.put("updated", object.getLong("modified") * 1000);
            initialValues.put("created", object.getLong("created") * 1000);

            if (!object.getString("sync_action").equals("saved")) {
                initialValues.put("status", (object.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            existingTag = fetchTag(object.getLong("client_id"));
        } catch (JSONException e) {
            try {
                existingTag = fetchTagByRemoteId(object.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        long tagId;
        if (existingTag.moveToFirst()) {
            tagId = existingTag.getLong(existingTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("tags", initialValues, "_id=" + tagId, null) <= 0) tagId = -1;
        } else {
            tagId = mDb.insert("tags", null, initialValues);
        }
        existingTag.close();

        return tagId;
    }

    public long insertOrUpdateRemoteJournalTagFromJson(JSONObject object, long localTagId, long tagId) {
        ContentValues initialValues = new ContentValues();
        Cursor fetchedJournalTag = null;
        long localJournalId;

        try {
            Cursor journal = fetchJournalByRemoteId(object.getLong("journal_id"));
            localJournalId = 0;
            if (journal.moveToFirst()) {
                localJournalId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
            }
            journal.close();

            initialValues.put("remoteId", object.getLong("id"));
            initialValues.put("journalId", object.getLong("journal_id"));
            initialValues.put("localJournalId", localJournalId);
            initialValues.put("tagId", tagId);
            initialValues.put("localTagId", localTagId);
            initialValues.put("updated", object.getLong("updated") * 1000);
            initialValues.put("created", object.getLong("created") * 1000);

            if (!object.getString("sync_action").equals("saved")) {
                initialValues.put("status", (object.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            fetchedJournalTag = fetchJournalTag(object.getLong("client_id"));
        } catch (JSONException e) {
            try {
                fetchedJournalTag = fetchJournalTagByRemoteId(object.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING JOURNAL TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        long journalTagId;
        if (fetchedJournalTag.moveToFirst()) {
            journalTagId = fetchedJournalTag.getLong(fetchedJournalTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("journal_tags", initialValues, "_id=" + journalTagId, null) <= 0) journalTagId = -1;
        } else {
            journalTagId = mDb.insert("journal_tags", null, initialValues);
        }
        fetchedJournalTag.close();

        return journalTagId;
    }

    public long insertOrUpdateRemoteEntryTagFromJson(JSONObject object, long localTagId, long tagId) {
        ContentValues initialValues = new ContentValues();
        long localEntryId = 0;
        long localJournalId = 0;
        long entryTagId;
        Cursor fetchedEntryTag = null;

        try {
            Cursor entry = fetchEntryByRemoteId(object.getLong("entry_id"));
            if (entry.moveToFirst()) {
                localJournalId = entry.getLong(entry.getColumnIndexOrThrow("localJournalId"));
                localEntryId = entry.getLong(entry.getColumnIndexOrThrow("_id"));
            }
            entry.close();

            initialValues.put("remoteId", object.getLong("id"));
            initialValues.put("entryId", object.getLong("entry_id"));
            initialValues.put("localEntryId", localEntryId);
            initialValues.put("tagId", tagId);
            initialValues.put("localTagId", localTagId);
            initialValues.put("localJournalId", localJournalId);
            initialValues.put("updated", object.getLong("updated") * 1000);
            initialValues.put("created", object.getLong("created") * 1000);

            if (!object.getString("sync_action").equals("saved")) {
                initialValues.put("status", (object.getString("sync_action").equals("trash")) ? "DEL" : "ACT");
            }
        } catch (JSONException e) {
            Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY TAG ATTRIBUTES");
            Log.v("TalteriaDbAdapter", e.getStackTrace().toString());
        }

        // First try to do the lookup based on the "client_id", then try to do it based on the "id".
        try {
            fetchedEntryTag = fetchEntryTag(object.getLong("client_id"));
        } catch (JSONException e) {
            try {
                fetchedEntryTag = fetchEntryTagByRemoteId(object.getLong("id"));
            } catch (JSONException e1) {
                Log.v("TalteriaDbAdapter", "REACHED UNREACHABLE CODE READING ENTRY TAG ID");
                Log.v("TalteriaDbAdapter", e1.getStackTrace().toString());
            }
        }

        if (fetchedEntryTag.moveToFirst()) {
            entryTagId = fetchedEntryTag.getLong(fetchedEntryTag.getColumnIndexOrThrow("_id"));
            if (mDb.update("entry_tags", initialValues, "_id=" + entryTagId, null) <= 0) {
                entryTagId = -1;
            }
        } else {
            entryTagId = mDb.insert("entry_tags", null, initialValues);
        }
        fetchedEntryTag.close();

        return entryTagId;
    }

    public boolean deleteTag(long tagId) {
        // A tag that does not exist counts as deleted
        boolean tagDeleted = true;
        Cursor tag = fetchTag(tagId);

        if (tag.moveToFirst()) {
            if (tag.getLong(tag.getColumnIndexOrThrow("remoteId")) == 0) {
                tagDeleted = mDb.delete("tags", "_id=" + tagId, null) > 0;
            } else {
                ContentValues args = new ContentValues();
                args.put("status", "DEL");
                args.put("updated", System.currentTimeMillis());
                tagDeleted = mDb.update("tags", args, "_id=" + tagId, null) > 0;
            }
        }
        tag.close();

        return tagDeleted;
    }

    public Cursor fetchTag(long rowId) throws SQLException {
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (tag != null) tag.moveToFirst();
        return tag;
    }

    public Cursor fetchTagByRemoteId(long remoteId) throws SQLException {
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (tag != null) tag.moveToFirst();
        return tag;
    }

    public long findOrAddTagByName(String name) throws SQLException {
        Cursor tag = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "name=?", new String[]{name}, null, null, null, null);
        long tagId;
        if (tag.moveToFirst()) {
            ContentValues args = new ContentValues();
            args.put("status", "ACT");
            args.put("updated", System.currentTimeMillis());
            tagId = tag.getLong(tag.getColumnIndex("_id"));
            mDb.update("tags", args, "_id=" + tagId, null);
        } else {
            tagId = createTag(name);
        }
        tag.close();

        return tagId;
    }


    public Cursor fetchJournalTag(long rowId) throws SQLException {
        Cursor journalTag = mDb.query(true, "journal_tags", new String[]{"_id", "remoteId", "tagId", "journalId", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (journalTag != null) {
            journalTag.moveToFirst();
        }
        return journalTag;
    }

    public Cursor fetchJournalTagByRemoteId(long remoteId) throws SQLException {
        Cursor journalTag = mDb.query(true, "journal_tags", new String[]{"_id", "remoteId", "tagId", "journalId", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (journalTag != null) {
            journalTag.moveToFirst();
        }
        return journalTag;
    }

    public Cursor fetchEntryTag(long rowId) throws SQLException {
        Cursor entryTag = mDb.query(true, "entry_tags", new String[]{"_id", "remoteId", "tagId", "entryId", "updated", "created", "status"}, "_id=" + rowId, null, null, null, null, null);
        if (entryTag != null) entryTag.moveToFirst();
        return entryTag;
    }

    public Cursor fetchEntryTagByRemoteId(long remoteId) throws SQLException {
        Cursor entryTag = mDb.query(true, "entry_tags", new String[]{"_id", "remoteId", "tagId", "entryId", "updated", "created", "status"}, "remoteId=" + remoteId, null, null, null, null, null);
        if (entryTag != null) entryTag.moveToFirst();
        return entryTag;
    }

    public Cursor fetchTagsForUser() throws SQLException {
        Cursor tags = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "status='ACT'", null, null, null, "name COLLATE NOCASE ASC", null);
        if (tags != null) tags.moveToFirst();
        return tags;
    }

    public Cursor fetchTagsForJournal(long localJournalId) {
        String query = "SELECT 't'.* FROM tags t INNER JOIN journal_tags jt ON t._id=jt.localTagId " +
                "WHERE jt.localJournalId=? AND jt.status=? AND t.status=? ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localJournalId), "ACT", "ACT"});
    }

    public Cursor searchTagsForJournalByName(long localId, String searchTerm) {
        String query = "SELECT 't'.* FROM tags t INNER JOIN journal_tags jt ON t._id=jt.localTagId " +
                "WHERE t.name LIKE " + searchTerm + " AND jt.localJournalId=? AND jt.status=? AND t.status=? " +
                "ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localId), "ACT", "ACT"});
    }

    public Cursor searchTagsByName(String searchTerm) {
        Cursor tags = mDb.query(true, "tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "status='ACT' AND name LIKE " + searchTerm, null, null, null, null, null);
        if (tags != null) tags.moveToFirst();
        return tags;
    }

    public Cursor fetchTagsForEntry(long localEntryId) {
        String query = "SELECT 't'.* FROM tags t INNER JOIN entry_tags et ON t._id=et.localTagId " +
                "WHERE et.localEntryId=? AND et.status=? AND t.status=? ORDER BY t.name COLLATE NOCASE ASC";
        return mDb.rawQuery(query, new String[]{String.valueOf(localEntryId), "ACT", "ACT"});
    }

    public Cursor fetchEntriesForTag(long tagId) {
        String query = "SELECT 'e'.* FROM entries e " +
                "INNER JOIN entry_tags et ON e._id=et.localEntryId " +
                "WHERE et.localTagId=? AND et.status=? AND e.status=?";
        return mDb.rawQuery(query, new String[]{String.valueOf(tagId), "ACT", "ACT"});
    }

    public Cursor fetchEntriesForTagInJournal(long tagId, long localJournalId) {
        String query = "SELECT 'e'.* FROM entries e " +
                "INNER JOIN entry_tags et ON e._id=et.localEntryId " +
                "WHERE et.localTagId=? AND et.localJournalId=? AND et.status=? AND e.status=?";
        return mDb.rawQuery(query, new String[]{String.valueOf(tagId), String.valueOf(localJournalId), "ACT", "ACT"});
    }

    public boolean doesEntryHaveTag(long localEntryId, long localTagId) {
        Cursor query = mDb.query("entry_tags", new String[]{"_id", "localEntryId", "localTagId"}, "localEntryId = " + localEntryId + " AND localTagId = " + localTagId + " AND status='ACT'", null, null, null, null, null);
        if (query != null && query.moveToFirst()) {
            query.close();
            return true;
        } else {
            query.close();
            return false;
        }
    }

    public boolean doesJournalHaveTag(long localJournalId, long localTagId) {
        Cursor query = mDb.query("journal_tags", new String[]{"_id", "localJournalId", "localTagId"}, "localJournalId = " + localJournalId + " AND localTagId = " + localTagId + " AND status='ACT'", null, null, null, null, null);
        if (query != null && query.moveToFirst()) {
            query.close();
            return true;
        } else {
            query.close();
            return false;
        }
    }

    public Cursor fetchChangedTags(long lastSyncTimestamp) {
        return mDb.query("tags", new String[]{"_id", "remoteId", "name", "updated", "created", "status"}, "updated>" + lastSyncTimestamp, null, null, null, null);
    }

    public Cursor fetchChangedJournalTagsForTag(long localTagId, long lastSyncTimestamp) {
        return mDb.query("journal_tags", new String[]{"_id", "remoteId", "journalId", "localJournalId", "tagId", "localTagId", "updated", "created", "status"}, "localTagId = " + localTagId + " AND updated>" + lastSyncTimestamp, null, null, null, null);
    }

    public Cursor fetchChangedEntryTagsForTag(long localTagId, long lastSyncTimestamp) {
        return mDb.query("entry_tags", new String[]{"_id", "remoteId", "entryId", "localEntryId", "tagId", "localTagId", "updated", "created", "status"}, "localTagId = " + localTagId + " AND updated>" + lastSyncTimestamp, null, null, null, null);
    }

    public boolean addTagToEntry(long localTagId, long localJournalId, long localEntryId, long entryId) {
        long remoteTagId;
        Cursor tag = fetchTag(localTagId);
        remoteTagId = tag.getLong(tag.getColumnIndex("remoteId"));
        tag.close();
        ContentValues args = new ContentValues();
        args.put("localTagId", localTagId);
        args.put("tagId", remoteTagId);
        args.put("localJournalId", localJournalId);
        args.put("localEntryId", localEntryId);
        args.put("entryId", entryId);
        args.put("updated", System.currentTimeMillis());
        args.put("created", System.currentTimeMillis());

        boolean success = mDb.insert("entry_tags", null, args) > 0;
        updateTagUpdatedAt(localTagId);
        return success;
    }

    public boolean removeTagFromEntry(long localTagId, long localEntryId) {
        // Mark the entry tag as deleted
        boolean deleted = false;

        Cursor entryTag = mDb.query("entry_tags", new String[]{"_id", "localTagId", "localEntryId", "status"},
                "localTagId = " + localTagId + " AND localEntryId = " + localEntryId + " AND status = 'ACT'",
                null, null, null, null);
        if (entryTag.moveToFirst()) {
            long entryTagId = entryTag.getLong(entryTag.getColumnIndexOrThrow("_id"));
            ContentValues args = new ContentValues();
            args.put("status", "DEL");
            args.put("updated", System.currentTimeMillis());
            deleted = mDb.update("entry_tags", args, "_id=" + entryTagId, null) > 0;

            updateTagUpdatedAt(localTagId);
        }
        entryTag.close();
        return deleted;
    }

    public long addTagToJournal(long localTagId, long localJournalId) {
        long remoteTagId;
        long remoteJournalId;

        Cursor tag = fetchTag(localTagId);
        remoteTagId = tag.getLong(tag.getColumnIndex("remoteId"));
        tag.close();

        Cursor remoteJournal = fetchJournal(localJournalId);
        remoteJournalId = remoteJournal.getLong(remoteJournal.getColumnIndex("remoteId"));
        remoteJournal.close();

        ContentValues args = new ContentValues();
        args.put("localTagId", localTagId);
        args.put("tagId", remoteTagId);
        args.put("localJournalId", localJournalId);
        args.put("journalId", remoteJournalId);
        args.put("updated", System.currentTimeMillis());
        args.put("created", System.currentTimeMillis());

        long id = mDb.insert("journal_tags", null, args);
        updateTagUpdatedAt(localTagId);
        return id;
    }

    public boolean removeTagFromJournal(long localTagId, long localJournalId) {
        boolean deleted;

        Cursor journalTag = mDb.query("journal_tags", new String[]{"_id"}, "localTagId = " + localTagId + " AND localJournalId = " + localJournalId, null, null, null, null);
        if (journalTag.moveToFirst()) {
            long journalTagId = journalTag.getLong(journalTag.getColumnIndexOrThrow("_id"));
            journalTag.close();
            ContentValues args = new ContentValues();
            args.put("status", "DEL");
            args.put("updated", System.currentTimeMillis());
            deleted = mDb.update("journal_tags", args, "_id=" + journalTagId, null) > 0;

            updateTagUpdatedAt(localTagId);
            return deleted;
        } else {
            journalTag.close();
            return false;
        }
    }

    public long countEntryTagsForJournal(long localJournalId) {
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localJournalId=" + localJournalId + " AND status='ACT'");
    }

    public long countEntriesInJournalForTag(long localTagId, long localJournalId) {
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localTagId=" + localTagId + " AND localJournalId=" + localJournalId + " AND status='ACT'");
    }

    public long countEntriesForTag(long localTagId) {
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localTagId=" + localTagId + " AND status='ACT'");
    }

    public long countTagsForEntry(long localEntryId) {
        return DatabaseUtils.queryNumEntries(mDb, "entry_tags", "localEntryId=" + localEntryId + " AND status='ACT'");
    }

    public long createReminderForFreeUser(long localJournalId, String frequency, String generalTime, boolean send_mobile, boolean send_email, long day, long weekday) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("localJournalId", localJournalId);
        initialValues.put("frequency", frequency);
        initialValues.put("general_time", generalTime);
        initialValues.put("send_mobile", send_mobile);
        initialValues.put("send_email", send_email);
        initialValues.put("day", day);
        initialValues.put("weekday", weekday);
        initialValues.put("updated", System.currentTimeMillis());
        initialValues.put("created", System.currentTimeMillis());

        long id = mDb.insert("reminders", null, initialValues);
        updateJournalLastUpdated(localJournalId);
        return id;
    }

}
