/*
 * Runs one two-way sync of local journals, covers, reminders, entries, photos, tags and tag links
 * with the server, through three calls the caller must make in order: onPreExecute,
 * doInBackground, onPostExecute. onPreExecute decides whether to run, shows progress, marks the
 * app as syncing and sets mStarted, which doInBackground requires. doInBackground opens the
 * database and builds one JSON request from rows changed since the last sync time. It sends the
 * request through executeCall, merges the reply with the merge_changes_for_* methods, then queues
 * pending photo and cover uploads. onPostExecute dismisses the dialog, reports the result and ends
 * the syncing state.
 */
package com.talteria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.SyncService;
import com.talteria.android.network.api.TagService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Nothing resets mStarted, the two photo lists or mRequestId, so each instance holds the state of
 * one run.
 */
public class AutoSyncTask {
    private static final String TAG = "AutoSyncTask";
    /**
     * Cover names treated as colour covers. In handle_journal_cover, a saved cover whose name is
     * one of these skips the upload branch and takes the download branch instead, which still
     * needs an allowed normal_url.
     */
    private static final Set<String> JOURNAL_COVER_COLORS =
        new HashSet<>(Arrays.asList("blue", "green", "orange", "red"));
    /**
     * Used to show the dialog and notifications and to start the image services and cover workers.
     */
    private Context mContext;
    /**
     * Supplies the app object for every login, setting and sync-time check, and receives
     * onTaskPreExecute and onTaskComplete.
     */
    private AsyncTaskCompleteListener<Boolean> mCallback;
    private boolean mShowDialog;
    /**
     * Set only when onPreExecute shows a dialog. It stays null otherwise, which onPostExecute
     * checks before dismissing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Fetched and opened in doInBackground, and every return inside the started branch closes it
     * first.
     */
    private TalteriaDbAdapter mDbHelper;
    /**
     * Local ids of photos sent with action add in this run. On a saved reply,
     * merge_changes_for_entry_photo marks a photo for upload only if its id is here.
     */
    private ArrayList<Long> mPhotosAdded = new ArrayList<Long>();
    /**
     * Local ids of changed covers that had a non-empty normalUrl when the request was built,
     * whatever their action. On a saved reply, handle_journal_cover enqueues an upload only for
     * these.
     */
    private ArrayList<Long> mJournalCoverPhotosAdded = new ArrayList<Long>();
    /**
     * A random UUID per instance. It is sent as sync_request_id and kept as the poll request id
     * when a first sync comes back incomplete.
     */
    private String mRequestId;
    /**
     * When true, the sync runs even with auto sync turned off. The first two constructors set it
     * false.
     */
    private boolean mUserRequested;
    // Set when onPreExecute marks the sync as running: only then is there a notification to end.
    private boolean mStarted;
    private final int mNotificationId = 12345;



    /**
     * The constant names are the wire strings: toString builds the sync_action values and valueOf
     * parses replies. An unknown string from the server therefore throws IllegalArgumentException,
     * which the general catch in doInBackground turns into a failed sync.
     */
    private enum SyncAction{
        add,
        update,
        trash,
        delete,
        saved,
        nochange
    }

    public AutoSyncTask(){

    }

    /**
     * Takes the dialog choice from the app setting and is not user-requested, so it runs only
     * while auto sync is enabled.
     */
    public AutoSyncTask(Context context,  AsyncTaskCompleteListener<Boolean> callback) {
        mContext = context;
        mCallback = callback;
        mShowDialog = callback.getApp().getShowSyncDialog();
        mRequestId = UUID.randomUUID().toString();
        mUserRequested = false;
    }

    /**
     * Same as the two-argument form, but with an explicit dialog choice.
     */
    public AutoSyncTask(Context context,  AsyncTaskCompleteListener<Boolean> callback, boolean showDialog) {
        mContext = context;
        mCallback = callback;
        mShowDialog = showDialog;
        mRequestId = UUID.randomUUID().toString();
        mUserRequested = false;
    }

    /**
     * Passing userRequested as true lets onPreExecute and doInBackground proceed even when auto
     * sync is disabled.
     */
    public AutoSyncTask(Context context,  AsyncTaskCompleteListener<Boolean> callback, boolean showDialog, boolean userRequested) {
        mContext = context;
        mCallback = callback;
        mShowDialog = showDialog;
        mRequestId = UUID.randomUUID().toString();
        mUserRequested = userRequested;
    }

    /**
     * When any condition fails, nothing is shown or set. mStarted stays false, so doInBackground
     * returns false at once and onPostExecute leaves the syncing flag and the notification
     * untouched.
     */
    protected void onPreExecute() {
        // The sync is marked as running only if the user is logged in, no sync is already running,
        // and the sync was requested by the user or auto sync is on. doInBackground runs only a
        // sync marked here, and checks login and the auto-sync setting again.
        if(mCallback.getApp().isLoggedIn() &&
                !mCallback.getApp().isAppSyncing() &&
                (mUserRequested || mCallback.getApp().getAutoSyncEnabled())) {

            // The dialog needs an activity that is not finishing. If the activity is finishing, or
            // no dialog is wanted, the callback is told through onTaskPreExecute instead.
            if(mShowDialog && !mCallback.isFinishing()){
                String message;
                // A last sync time of 0 means no sync has completed yet, so the initial-sync
                // message is chosen.
                if(mCallback.getApp().getLastSyncTime() == 0) {
                    message = mCallback.getApp().getResources().getString(R.string.initial_sync);
                }else{
                    message = mCallback.getApp().getResources().getString(R.string.syncing);
                }
                mProgressDialog = ProgressDialog.show(mContext, "", message);
            }else{
                mCallback.onTaskPreExecute();
            }

            // Runs only after the dialog or onTaskPreExecute. The notification created here is
            // updated with the result in onPostExecute.
            mCallback.getApp().setIsSyncing();
            Utils.createSyncingNotificiation(mContext);
            mStarted = true;

        }
    }

    /**
     * Returns true only when the request was sent, a reply came back and all of it merged without
     * an exception. It returns false without opening the database when onPreExecute did not start
     * the sync, the user is logged out, the device is offline, or auto sync is off and the run was
     * not user-requested. It also returns false on a failed call or any exception.
     */
    protected Boolean doInBackground(Void... params) {
        Log.d(TAG, "AUTO SYNC RUNNING");

        // Login and auto sync are checked again because they can change after onPreExecute, while
        // being online is checked only here. A started run that stops here still has its flag
        // cleared in onPostExecute.
        if(mStarted && mCallback.getApp().isLoggedIn() && Utils.isOnline(mContext) &&
                (mUserRequested || mCallback.getApp().getAutoSyncEnabled())) {

            // The adapter is built from the application context, not the activity context.
            mDbHelper = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());

            try {
                // Both services come from the same RetrofitFactory instance. tagService is used
                // only for the optional full tag fetch.
                SyncService syncService = RetrofitFactory.getInstance().create(SyncService.class);
                TagService tagService = RetrofitFactory.getInstance().create(TagService.class);

                // Opened before any query. The catch blocks close it as well, so a failure
                // anywhere below leaves it closed.
                mDbHelper.open();
                //build JSON string
                try {
                    JSONObject request = new JSONObject();


                    // Only the value sent is clamped to 0. The queries and action rules below call
                    // getLastSyncTime() again and see the raw value. Example: a stored -500 is
                    // sent as 0.
                    long lastSyncTime = mCallback.getApp().getLastSyncTime();
                    if(lastSyncTime < 0){
                        lastSyncTime = 0;
                    }

                    Log.d(TAG, "sync_last_time(ms)=" + lastSyncTime + " (s)=" + lastSyncTime / 1000);

                    // The server receives whole seconds, because integer division drops the
                    // milliseconds: 12999 ms is sent as 12.
                    request.put("sync_last_time_i", lastSyncTime / 1000);
                    request.put("sync_request_id", mRequestId);

                    //JOURNALS
                    JSONArray journals = new JSONArray();
                    // Each row returned becomes one journal object that nests its changed cover,
                    // reminders and entries. Children are fetched only under the journals this
                    // query returns.
                    Cursor journalCursor = mDbHelper.fetchAllChangedJournals(mCallback.getApp().getLastSyncTime());
                    if(journalCursor.moveToFirst()){
                        while (!journalCursor.isAfterLast()) {
                            Log.d(TAG, "found journal that has been changed: " + journalCursor.getString(journalCursor.getColumnIndex("name")));


                            long jClientId = journalCursor.getLong(journalCursor.getColumnIndex("_id"));
                            long jCreated = journalCursor.getLong(journalCursor.getColumnIndex("created"));
                            String jStatus = journalCursor.getString(journalCursor.getColumnIndex("status"));
                            long jRemoteId = journalCursor.getLong(journalCursor.getColumnIndex("remoteId"));
                            String jAction = SyncAction.update.toString();

                            // DEL status gives trash. Otherwise, a journal with no remote id
                            // created after the last sync gives add, and anything else stays
                            // update. Example: with a last sync of 1000, remote id 0 and created
                            // 1500 gives add, while created 800 with remote id 0 stays update.
                            boolean deleted = jStatus.equals("DEL");
                            if(deleted){
                                jAction = SyncAction.trash.toString();
                            }else if(jRemoteId == 0) {
                                if(jCreated > mCallback.getApp().getLastSyncTime()) {
                                    jAction = SyncAction.add.toString();
                                }
                            }

                            JSONObject journal = new JSONObject();
                            journal.put("sync_action", jAction);
                            // id is the server id, 0 when the row has no remote id; client_id is
                            // the local row id.
                            journal.put("id", jRemoteId);
                            journal.put("client_id", jClientId);
                            journal.put("name", journalCursor.getString(journalCursor.getColumnIndex("name")));
                            // Every timestamp is sent in seconds, like sync_last_time_i, while
                            // locked and the flags below go out as stored numbers.
                            journal.put("created", (journalCursor.getLong(
                                    journalCursor.getColumnIndex("created")) / 1000));
                            journal.put("modified", (journalCursor.getLong(
                                    journalCursor.getColumnIndex("modified")) / 1000));
                            journal.put("updated", (journalCursor.getLong(
                                    journalCursor.getColumnIndex("last_update")) / 1000));
                            journal.put("locked", (journalCursor.getLong(
                                    journalCursor.getColumnIndex("locked"))));
                            journal.put("password", journalCursor.getString(
                                    journalCursor.getColumnIndex("password")));
                            journal.put("password_hint", journalCursor.getString(
                                    journalCursor.getColumnIndex("password_hint")));
                            journal.put("lock_type_id", journalCursor.getLong(
                                    journalCursor.getColumnIndex("lock_type_id")));
                            journal.put("is_encrypted", journalCursor.getLong(
                                    journalCursor.getColumnIndex("encrypted")));
                            journal.put("auto", journalCursor.getLong(
                                    journalCursor.getColumnIndex("auto")));
                            journal.put("remember_password", journalCursor.getLong(
                                    journalCursor.getColumnIndex("remember_password")));


                            // Only the first cover row is read, so at most one cover is nested per
                            // journal. Its query uses the same last sync time.
                            Cursor coverCursor = mDbHelper.fetchChangedJournalCoverForJournal(jClientId, mCallback.getApp().getLastSyncTime());
                            if(coverCursor.moveToFirst()) {
                                long cClientId = coverCursor.getLong(coverCursor.getColumnIndex("_id"));
                                long cCreated = coverCursor.getLong(coverCursor.getColumnIndex("created"));
                                long cRemoteId = coverCursor.getLong(coverCursor.getColumnIndex("remoteId"));
                                String cAction = SyncAction.update.toString();
                                // A cover is never sent as trash. A remote id gives update, no
                                // remote id with a creation after the last sync gives add, and
                                // anything else stays update. The first two branches give the same
                                // result.
                                if(mCallback.getApp().getLastSyncTime() == 0 && cRemoteId != 0){
                                    cAction = SyncAction.update.toString();
                                }else if(cRemoteId != 0){
                                    cAction = SyncAction.update.toString();
                                }else if(cCreated > mCallback.getApp().getLastSyncTime()){
                                    cAction = SyncAction.add.toString();
                                }

                                // Any non-empty normalUrl records the cover, even for update, so
                                // that a saved reply for it can enqueue an upload.
                                String existingNormalUrl = coverCursor.getString(coverCursor.getColumnIndex("normalUrl"));
                                if(!existingNormalUrl.equals("")){
                                    mJournalCoverPhotosAdded.add(cClientId);
                                }

                                JSONObject journalCover = new JSONObject();
                                journalCover.put("sync_action", cAction);
                                journalCover.put("id", cRemoteId);
                                journalCover.put("client_id", cClientId);
                                journalCover.put("name", coverCursor.getString(coverCursor.getColumnIndex("name")));
                                journalCover.put("created", (coverCursor.getLong(coverCursor.getColumnIndex("created")) / 1000));
                                journalCover.put("updated", (coverCursor.getLong(coverCursor.getColumnIndex("updated")) / 1000));
                                journalCover.put("start_colour", coverCursor.getString(coverCursor.getColumnIndex("start_colour")));
                                journalCover.put("end_colour", coverCursor.getString(coverCursor.getColumnIndex("end_colour")));
                                journalCover.put("normal_url", coverCursor.getString(coverCursor.getColumnIndex("normalUrl")));

                                // journal_cover is added only when a changed cover was found, so
                                // the key can be absent from a journal.
                                journal.put("journal_cover", journalCover);
                            }

                            // Closed whether or not a row was found; the same pattern follows each
                            // cursor below.
                            if(coverCursor != null && !coverCursor.isClosed()) {
                                coverCursor.close();
                            }

                            //JOURNAL REMINDERS
                            JSONArray reminders = new JSONArray();
                            // Only reminders changed since the last sync are nested, each with its
                            // own action.
                            Cursor remindersCursor = mDbHelper.fetchChangedRemindersForJournal(jClientId, mCallback.getApp().getLastSyncTime());
                            if(remindersCursor.moveToFirst()) {
                                while (!remindersCursor.isAfterLast()) {
                                    Log.d(TAG, "found reminder that has been changed: " + remindersCursor.getString(remindersCursor.getColumnIndex("_id")));

                                    long rClientId = remindersCursor.getLong(remindersCursor.getColumnIndex("_id"));
                                    long rCreated = remindersCursor.getLong(remindersCursor.getColumnIndex("created"));
                                    String rStatus = remindersCursor.getString(remindersCursor.getColumnIndex("status"));
                                    long rRemoteId = remindersCursor.getLong(remindersCursor.getColumnIndex("remoteId"));
                                    String rAction = SyncAction.update.toString();

                                    // Same rule as entries, photos and tags: DEL gives trash, an
                                    // existing remote id gives update, and no remote id with a
                                    // creation after the last sync gives add; anything else stays
                                    // update. The two update branches both give update.
                                    if(rStatus.equals("DEL")){
                                        rAction = SyncAction.trash.toString();
                                    }else if(mCallback.getApp().getLastSyncTime() == 0 && rRemoteId != 0){
                                        rAction = SyncAction.update.toString();
                                    }else if(rRemoteId != 0){
                                        rAction = SyncAction.update.toString();
                                    }else if(rCreated > mCallback.getApp().getLastSyncTime()){
                                        rAction = SyncAction.add.toString();
                                    }

                                    JSONObject reminder = new JSONObject();
                                    reminder.put("sync_action", rAction);
                                    reminder.put("id", rRemoteId);
                                    reminder.put("client_id", rClientId);
                                    // frequency is read with getColumnIndexOrThrow, which throws
                                    // IllegalArgumentException for a missing column; the general
                                    // catch then ends the sync.
                                    reminder.put("frequency", remindersCursor.getString(remindersCursor.getColumnIndexOrThrow("frequency")));
                                    reminder.put("general_time", remindersCursor.getString(remindersCursor.getColumnIndex("general_time")));
                                    reminder.put("hour", remindersCursor.getLong(remindersCursor.getColumnIndex("hour")));
                                    reminder.put("minute", remindersCursor.getLong(remindersCursor.getColumnIndex("minute")));
                                    reminder.put("day", remindersCursor.getLong(remindersCursor.getColumnIndex("day")));
                                    reminder.put("weekday", remindersCursor.getLong(remindersCursor.getColumnIndex("weekday")));
                                    reminder.put("send_mobile", remindersCursor.getLong(remindersCursor.getColumnIndex("send_mobile")));
                                    reminder.put("send_email", remindersCursor.getLong(remindersCursor.getColumnIndex("send_email")));
                                    reminder.put("created", (remindersCursor.getLong(remindersCursor.getColumnIndex("created")) / 1000));
                                    reminder.put("updated", (remindersCursor.getLong(remindersCursor.getColumnIndex("updated")) / 1000));

                                    reminders.put(reminder);

                                    remindersCursor.moveToNext();
                                }
                            }
                            if(remindersCursor != null && !remindersCursor.isClosed()) {
                                remindersCursor.close();
                            }
                            // The reminders array is put even when it is empty.
                            journal.put("reminders", reminders);

                            //ENTRIES
                            JSONArray entries = new JSONArray();
                            // Entries changed since the last sync, for this journal only.
                            Cursor entryCursor = mDbHelper.fetchAllChangedEntriesForJournal(jClientId, mCallback.getApp().getLastSyncTime());
                            if(entryCursor.moveToFirst()){
                                while (!entryCursor.isAfterLast()) {
                                    Log.d(TAG, "found entry that has been changed: " + entryCursor.getString(entryCursor.getColumnIndex("title")));

                                    long eClientId = entryCursor.getLong(entryCursor.getColumnIndex("_id"));
                                    long eCreated = entryCursor.getLong(entryCursor.getColumnIndex("created"));
                                    String eStatus = entryCursor.getString(entryCursor.getColumnIndex("status"));
                                    long eRemoteId = entryCursor.getLong(entryCursor.getColumnIndex("remoteId"));
                                    String eAction = SyncAction.update.toString();

                                    if(eStatus.equals("DEL")){
                                        eAction = SyncAction.trash.toString();
                                    }else if(mCallback.getApp().getLastSyncTime() == 0 && eRemoteId != 0){
                                        eAction = SyncAction.update.toString();
                                    }else if(eRemoteId != 0){
                                        eAction = SyncAction.update.toString();
                                    }else if(eCreated > mCallback.getApp().getLastSyncTime()){
                                        eAction = SyncAction.add.toString();
                                    }

                                    JSONObject entry = new JSONObject();
                                    entry.put("sync_action", eAction);
                                    entry.put("id", eRemoteId);
                                    entry.put("client_id", eClientId);
                                    entry.put("title", entryCursor.getString(entryCursor.getColumnIndex("title")));
                                    // The body is sent from the editBody column under the key
                                    // richtext_body.
                                    entry.put("richtext_body", entryCursor.getString(entryCursor.getColumnIndexOrThrow("editBody")));
                                    entry.put("locked", entryCursor.getLong(entryCursor.getColumnIndex("locked")));
                                    entry.put("password", entryCursor.getString(entryCursor.getColumnIndex("password")));
                                    entry.put("password_hint", entryCursor.getString(entryCursor.getColumnIndex("password_hint")));
                                    entry.put("append_index", entryCursor.getLong(entryCursor.getColumnIndex("appendIndex")));
                                    entry.put("created", (entryCursor.getLong(entryCursor.getColumnIndex("created")) / 1000));
                                    entry.put("modified", (entryCursor.getLong(entryCursor.getColumnIndex("modified")) / 1000));
                                    entry.put("opened", (entryCursor.getLong(entryCursor.getColumnIndex("opened")) / 1000));


                                   //PHOTOS
                                    JSONArray photos = new JSONArray();
                                    // Photos are nested under their entry, not under the journal.
                                    Cursor photoCursor = mDbHelper.fetchAllChangedPhotosForEntry(eClientId, mCallback.getApp().getLastSyncTime());
                                    if(photoCursor.moveToFirst()){
                                        while (!photoCursor.isAfterLast()) {
                                            Log.d(TAG, "found entry that has been changed: " + photoCursor.getString(photoCursor.getColumnIndex("largeUrl")));

                                            long phClientId = photoCursor.getLong(photoCursor.getColumnIndex("_id"));
                                            long phCreated = photoCursor.getLong(photoCursor.getColumnIndex("created"));
                                            String phStatus = photoCursor.getString(photoCursor.getColumnIndex("status"));
                                            long phRemoteId = photoCursor.getLong(photoCursor.getColumnIndex("remoteId"));
                                            String phAction = SyncAction.update.toString();

                                            if(phStatus.equals("DEL")){
                                                phAction = SyncAction.trash.toString();
                                            }else if(mCallback.getApp().getLastSyncTime() == 0 && phRemoteId != 0){
                                                phAction = SyncAction.update.toString();
                                            }else if(phRemoteId != 0){
                                                phAction = SyncAction.update.toString();
                                            }else if(phCreated > mCallback.getApp().getLastSyncTime()){
                                                phAction = SyncAction.add.toString();
                                            }

                                            // Only photos sent as add are remembered. A saved
                                            // reply for any other photo triggers no upload in
                                            // merge_changes_for_entry_photo.
                                            if(phAction.equals(SyncAction.add.toString())){
                                                mPhotosAdded.add(phClientId);
                                            }

                                            JSONObject photo = new JSONObject();
                                            photo.put("sync_action", phAction);
                                            photo.put("id", phRemoteId);
                                            photo.put("client_id", phClientId);
                                            photo.put("caption", photoCursor.getString(photoCursor.getColumnIndex("caption")));
                                            photo.put("position", photoCursor.getLong(photoCursor.getColumnIndex("position")));
                                            photo.put("created", (photoCursor.getLong(photoCursor.getColumnIndex("created")) / 1000));
                                            photo.put("updated", (photoCursor.getLong(photoCursor.getColumnIndex("updated")) / 1000));
                                            // Every photo carries the fixed source Android.
                                            photo.put("photo_source", "Android");

                                            photos.put(photo);

                                            photoCursor.moveToNext();
                                        }
                                    }
                                    if(photoCursor != null && !photoCursor.isClosed()) {
                                        photoCursor.close();
                                    }
                                    entry.put("photos", photos);


                                    entries.put(entry);

                                    entryCursor.moveToNext();
                                }
                            }
                            if(entryCursor != null && !entryCursor.isClosed()) {
                                entryCursor.close();
                            }
                            // Each journal carries entries and reminders arrays, empty or not,
                            // while journal_cover is optional.
                            journal.put("entries", entries);

                            journals.put(journal);

                            journalCursor.moveToNext();
                        }
                    }
                    if(journalCursor != null && !journalCursor.isClosed()) {
                        journalCursor.close();
                    }

                    request.put("journals", journals);



                    JSONArray tags = new JSONArray();
                    // Tags form a top-level array, separate from journals. Each tag nests its
                    // journal and entry links changed since the last sync.
                    Cursor tagCursor = mDbHelper.fetchChangedTags(mCallback.getApp().getLastSyncTime());
                    if (tagCursor.moveToFirst()) {
                        while (!tagCursor.isAfterLast()) {
                            Log.d(TAG, "found tag that has been changed: " + tagCursor.getString(tagCursor.getColumnIndex("name")));


                            long tagClientId = tagCursor.getLong(tagCursor.getColumnIndex("_id"));
                            long tagCreated = tagCursor.getLong(tagCursor.getColumnIndex("created"));
                            String tagStatus = tagCursor.getString(tagCursor.getColumnIndex("status"));
                            long tagRemoteId = tagCursor.getLong(tagCursor.getColumnIndex("remoteId"));
                            // Tags follow the same action rule as entries.
                            String tagAction = SyncAction.update.toString();

                            if(tagStatus.equals("DEL")){
                                tagAction = SyncAction.trash.toString();
                            }else if(mCallback.getApp().getLastSyncTime() == 0 && tagRemoteId != 0){
                                tagAction = SyncAction.update.toString();
                            }else if(tagRemoteId != 0){
                                tagAction = SyncAction.update.toString();
                            }else if(tagCreated > mCallback.getApp().getLastSyncTime()) {
                                tagAction = SyncAction.add.toString();
                            }



                            JSONObject tag = new JSONObject();
                            tag.put("sync_action", tagAction);
                            tag.put("id", tagRemoteId);
                            tag.put("client_id", tagClientId);
                            tag.put("name", tagCursor.getString(tagCursor.getColumnIndex("name")));
                            tag.put("created", (tagCursor.getLong(
                                    tagCursor.getColumnIndex("created")) / 1000));
                            tag.put("updated", (tagCursor.getLong(
                                    tagCursor.getColumnIndex("updated")) / 1000));


                            JSONArray journalTags = new JSONArray();
                            Cursor journalTagCursor = mDbHelper.fetchChangedJournalTagsForTag(tagClientId, mCallback.getApp().getLastSyncTime());
                            if (journalTagCursor.moveToFirst()) {
                                while (!journalTagCursor.isAfterLast()) {

                                    long jtClientId = journalTagCursor.getLong(journalTagCursor.getColumnIndex("_id"));
                                    long jtRemoteId = journalTagCursor.getLong(journalTagCursor.getColumnIndex("remoteId"));
                                    String jtStatus = journalTagCursor.getString(journalTagCursor.getColumnIndex("status"));
                                    // Links default to add, not update, and only status DEL
                                    // changes that to trash; the remote id plays no part. Example:
                                    // a link with remote id 7 and any status other than DEL is
                                    // still sent as add.
                                    String jtAction = SyncAction.add.toString();

                                    if(jtStatus.equals("DEL")){
                                        jtAction = SyncAction.trash.toString();
                                    }

                                    JSONObject journalTag = new JSONObject();
                                    journalTag.put("sync_action", jtAction);
                                    journalTag.put("id", jtRemoteId);
                                    journalTag.put("client_id", jtClientId);
                                    journalTag.put("journal_id", journalTagCursor.getLong(journalTagCursor.getColumnIndex("journalId")));
                                    journalTag.put("client_journal_id", journalTagCursor.getLong(journalTagCursor.getColumnIndex("localJournalId")));
                                    journalTag.put("created", (journalTagCursor.getLong(journalTagCursor.getColumnIndex("created")) / 1000));
                                    journalTag.put("updated", (journalTagCursor.getLong(journalTagCursor.getColumnIndex("updated")) / 1000));

                                    journalTags.put(journalTag);

                                    journalTagCursor.moveToNext();
                                }
                            }
                            if(journalTagCursor != null && !journalTagCursor.isClosed()) {
                                journalTagCursor.close();
                            }
                            tag.put("journals", journalTags);



                            JSONArray entryTags = new JSONArray();
                            Cursor entryTagCursor = mDbHelper.fetchChangedEntryTagsForTag(tagClientId, mCallback.getApp().getLastSyncTime());
                            if (entryTagCursor.moveToFirst()) {
                                while (!entryTagCursor.isAfterLast()) {

                                    long etClientId = entryTagCursor.getLong(entryTagCursor.getColumnIndex("_id"));
                                    long etRemoteId = entryTagCursor.getLong(entryTagCursor.getColumnIndex("remoteId"));
                                    String etStatus = entryTagCursor.getString(entryTagCursor.getColumnIndex("status"));
                                    String etAction = SyncAction.add.toString();

                                    if(etStatus.equals("DEL")){
                                        etAction = SyncAction.trash.toString();
                                    }

                                    JSONObject entryTag = new JSONObject();
                                    entryTag.put("sync_action", etAction);
                                    entryTag.put("id", etRemoteId);
                                    entryTag.put("client_id", etClientId);
                                    entryTag.put("entry_id", entryTagCursor.getLong(entryTagCursor.getColumnIndex("entryId")));
                                    entryTag.put("client_entry_id", entryTagCursor.getLong(entryTagCursor.getColumnIndex("localEntryId")));
                                    entryTag.put("created", (entryTagCursor.getLong(entryTagCursor.getColumnIndex("created")) / 1000));
                                    entryTag.put("updated", (entryTagCursor.getLong(entryTagCursor.getColumnIndex("updated")) / 1000));

                                    entryTags.put(entryTag);

                                    entryTagCursor.moveToNext();
                                }
                            }
                            if(entryTagCursor != null && !entryTagCursor.isClosed()) {
                                entryTagCursor.close();
                            }
                            tag.put("entries", entryTags);



                            tags.put(tag);

                            tagCursor.moveToNext();
                        }
                    }

                    if(tagCursor != null && !tagCursor.isClosed()) {
                        tagCursor.close();
                    }
                    // The finished request has four keys: sync_last_time_i, sync_request_id,
                    // journals and tags.
                    request.put("tags", tags);

                    // The JSON text is sent as one UTF-8 body, and executeCall blocks until the
                    // reply arrives.
                    retrofit2.Call<ResponseBody> syncCall = syncService.sync(RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            request.toString()
                    ));

                    // executeCall returns null for a non-2xx status, a missing body or an
                    // IOException, after logging and reporting it. A null leads to the false
                    // return below.
                    String responseStr = executeCall(syncCall);

                    if(responseStr != null){
                        Log.d(TAG, "sync response length: " + responseStr.length());

                        long startTime = System.currentTimeMillis();
                        Log.d(TAG, "Convert to json start: " + startTime);
                        // The whole reply is parsed in memory, and the timing logs measure only
                        // this parse.
                        JSONObject responseObj = new JSONObject(responseStr);
                        long endTime = System.currentTimeMillis();
                        Log.d(TAG, "Convert to json end: " + endTime);
                        Log.d(TAG, "total time = " + (endTime - startTime));

                        // Polling is set up only on a first sync (last sync time 0) that the
                        // server reports as not complete. The request id, the block total and a
                        // retrieved count of zero are stored for the polling that onPostExecute
                        // starts. A reply without sync_request_complete throws JSONException,
                        // which fails the run.
                        if(mCallback.getApp().getLastSyncTime() == 0 && !responseObj.getBoolean("sync_request_complete")){
                            //never synced before so need to poll for more
                            mCallback.getApp().setShouldPoll(true);
                            mCallback.getApp().setPollSyncRequestId(mRequestId);
                            mCallback.getApp().setTotalPollBlocks(responseObj.getLong("sync_total_blocks"));
                            mCallback.getApp().setPollBlocksRetrieved(0);
                        }

                        // journals and tags must both be present as arrays, or getJSONArray throws
                        // and the run fails. Journals merge first, then tags.
                        JSONArray journalResponses = responseObj.getJSONArray("journals");
                        for (int i = 0; i < journalResponses.length(); i++) {
                            merge_changes_for_journal(journalResponses.getJSONObject(i));
                        }

                        JSONArray tagResponses = responseObj.getJSONArray("tags");
                        for (int i = 0; i < tagResponses.length(); i++) {
                            merge_changes_for_tag(tagResponses.getJSONObject(i));
                        }

                        // The full reminder fetch runs only while the app flag asks for it. The
                        // flag is cleared only after a non-null reply, so a failed fetch is tried
                        // again on the next sync.
                        if(mCallback.getApp().shouldfetchReminders()){
                            retrofit2.Call<ResponseBody> getRemindersCall = syncService.getAllReminders();
                            String remindersStr = executeCall(getRemindersCall);

                            if(remindersStr != null){
                                JSONArray remindersArray = new JSONArray(remindersStr);
                                for(int i = 0; i < remindersArray.length(); i++){
                                    // Each element wraps a journal object. Reminders of journals
                                    // not found locally by remote id are skipped, and each stored
                                    // reminder has action add forced onto it.
                                    JSONObject journalObj = remindersArray.getJSONObject(i).getJSONObject("journal");
                                    long journalRemoteId = journalObj.getLong("id");
                                    Cursor remoteJournalCursor = mDbHelper.fetchJournalByRemoteId(journalRemoteId);
                                    if(remoteJournalCursor.moveToFirst()){
                                        long journalId = remoteJournalCursor.getLong(remoteJournalCursor.getColumnIndexOrThrow("_id"));
                                        // optJSONArray returns null when reminders is missing, so
                                        // such a journal adds nothing.
                                        JSONArray remindersArrayForJournal = journalObj.optJSONArray("reminders");
                                        if(remindersArrayForJournal != null) {
                                            for (int j = 0; j < remindersArrayForJournal.length(); j++) {
                                                JSONObject reminder = remindersArrayForJournal.getJSONObject(j);
                                                reminder.put("sync_action", SyncAction.add.toString());
                                                mDbHelper.insertOrUpdateRemoteReminderFromJson(reminder, journalId, journalRemoteId);
                                            }
                                        }
                                    }
                                    // Closed for matched and unmatched journals alike.
                                    remoteJournalCursor.close();

                                }

                                mCallback.getApp().clearFetchReminders();
                            }
                        }

                        // Same pattern for tags: each element wraps a tag object, which must carry
                        // sync_action because merge_changes_for_tag reads it with getString.
                        if(mCallback.getApp().shouldfetchTags()){
                            retrofit2.Call<ResponseBody> getTagsCall = tagService.getAllTags();
                            String tagsStr = executeCall(getTagsCall);

                            if(tagsStr != null){
                                JSONArray tagsArray = new JSONArray(tagsStr);
                                for(int i = 0; i < tagsArray.length(); i++){
                                     JSONObject tagObj = tagsArray.getJSONObject(i).getJSONObject("tag");
                                     merge_changes_for_tag(tagObj);
                                }

                                mCallback.getApp().clearFetchTags();
                            }
                        }

                        // After the merge, every photo the adapter reports as pending upload gets
                        // its own ImageUploaderService start, keyed by _id.
                        Cursor cursorAllPhotos = mDbHelper.fetchAllPhotosPendingUpload();
                        if(cursorAllPhotos.moveToFirst()){
                            while (!cursorAllPhotos.isAfterLast()) {
                                long photoId = cursorAllPhotos.getLong(cursorAllPhotos.getColumnIndex("_id"));
                                mContext.startService(new Intent(mContext, ImageUploaderService.class).putExtra("_id", photoId));
                                cursorAllPhotos.moveToNext();
                            }
                        }
                        if(cursorAllPhotos != null && !cursorAllPhotos.isClosed()) {
                            cursorAllPhotos.close();
                        }

                        // Covers pending upload are queued through JournalCoverUploadWorker in the
                        // same way, one enqueue per row.
                        Cursor cursorAllJournalCovers = mDbHelper.fetchAllJournalCoversPendingUpload();
                        if(cursorAllJournalCovers.moveToFirst()){
                            while (!cursorAllJournalCovers.isAfterLast()) {
                                long journalCoverId = cursorAllJournalCovers.getLong(cursorAllJournalCovers.getColumnIndex("_id"));
                                JournalCoverUploadWorker.enqueue(mContext, journalCoverId);
                                cursorAllJournalCovers.moveToNext();
                            }
                        }
                        if(cursorAllJournalCovers != null && !cursorAllJournalCovers.isClosed()) {
                            cursorAllJournalCovers.close();
                        }

                    }
                    else{
                        // A failed call still closes the database before returning false.
                        mDbHelper.close();
                        return false;
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "Error building JSON: " + e);
                    ClientErrorReporter.report(e, "", "user/sync");
                    mDbHelper.close();
                    return false;
                }
            } catch (Exception e){
                Log.e(TAG, "Error during sync: " + e.getMessage());
                ClientErrorReporter.report(e, "", "user/sync");
                mDbHelper.close();
                return false;
            }

            // Success closes the database too, and the result goes to onPostExecute, which passes
            // it to the callback.
            mDbHelper.close();
            return true;
        }
        // Reached when the sync was not started or a re-check failed; the database was never
        // opened in that case.
        return false;
    }


    /**
     * Dismissing a dialog whose window has gone throws IllegalArgumentException, which is ignored.
     * The syncing flag and the notification are reset only by a sync that started, while the user
     * is logged in.
     */
    public void onPostExecute(Boolean result){
        // The dialog is touched only while the activity is not finishing.
        if(!mCallback.isFinishing() && mProgressDialog != null){
            if(mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    //ignore: the dialog is no longer attached to a window
                }
            }
        }

        // Nothing is reported to the callback when the user has logged out during the run.
        if(mCallback.getApp().isLoggedIn()) {
            // The callback hears the result before the syncing flag is cleared.
            mCallback.onTaskComplete(result);

            // A sync that did not start leaves the flag to the one that is running.
            if (mStarted) {
                mCallback.getApp().clearIsSyncing();
                Utils.updateNotification(mContext, result);
            }

            // getShouldPoll reads app state, so it is true after doInBackground found a first sync
            // incomplete.
            if (mCallback.getApp().getShouldPoll()) {
                mCallback.getApp().startPolling();
            }
        }
    }


    /**
     * add, update, trash and saved all upsert the journal from the reply, then merge its cover,
     * reminders and entries under the returned local id. nochange looks the journal up by remote
     * id and merges its children only if a row exists. nochange falls through into the delete
     * case, which only breaks, so a journal delete changes nothing here.
     */
    private void merge_changes_for_journal(JSONObject journalResponse) throws JSONException{


        Log.d(TAG, "IN MERGE_CHANGES_FOR_JOURNAL");

        String journalAction = journalResponse.getString("sync_action");
        SyncAction journalSyncAction = SyncAction.valueOf(journalAction);
        long localJournalId;

        switch (journalSyncAction){
            case add:
            case update:
            case trash:
            case saved:
                // The adapter decides between insert and update; the returned local id ties the
                // children to this journal.
                localJournalId = mDbHelper.insertOrUpdateRemoteJournalFromJson(journalResponse);
                handle_journal_cover(journalResponse, localJournalId);
                handle_journal_reminder_actions(journalResponse, localJournalId);
                handle_journal_entry_actions(journalResponse, localJournalId);
                break;
            case nochange:
                long remoteJournalId = journalResponse.getLong("id");
                Cursor cursor = mDbHelper.fetchJournalByRemoteId(remoteJournalId);
                if(cursor.moveToFirst()){
                    localJournalId = cursor.getLong(cursor.getColumnIndex("_id"));
                    handle_journal_cover(journalResponse, localJournalId);
                    handle_journal_reminder_actions(journalResponse, localJournalId);
                    handle_journal_entry_actions(journalResponse, localJournalId);
                }
                cursor.close();
            case delete:
                break;
        }
    }

    /**
     * A missing journal_cover ends the method. A missing cover sync_action counts as update, a
     * missing normal_url or name as empty, and a missing journal id as 0. After the upsert, a
     * saved photo cover is uploaded only if it was recorded while the request was built. Every
     * other case downloads the cover when its URL passes Utils.isAllowedRemoteImageUrl. Example:
     * action saved with the name red goes to the download branch.
     */
    private void handle_journal_cover(JSONObject journalResponse, long localJournalId){
        JSONObject journalCoverJson;
        try {
            journalCoverJson = journalResponse.getJSONObject("journal_cover");
        }catch(JSONException e){
            return;
        }

        String coverAction;
        try {
            coverAction = journalCoverJson.getString("sync_action");
        }catch(JSONException e){
            coverAction = SyncAction.update.toString();
        }
        // An unknown cover action throws IllegalArgumentException, which is not caught here and
        // ends the whole sync.
        SyncAction coverSyncAction = SyncAction.valueOf(coverAction);

        String normalUrl = "";
        try{
            normalUrl = journalCoverJson.getString("normal_url");
        }catch (JSONException e){}

        String name = "";
        try{
            name = journalCoverJson.getString("name");
        }catch(JSONException e){}

        long journalRemoteId = 0;
        try{
            journalRemoteId = journalResponse.getLong("id");
        }catch(JSONException e){}

        long localJournalCoverId = mDbHelper.insertOrUpdateRemoteJournalCoverFromJson(journalCoverJson, localJournalId, journalRemoteId, normalUrl);
        // A saved photo cover whose id was not recorded gets neither an upload nor a download.
        if(coverSyncAction == SyncAction.saved && !JOURNAL_COVER_COLORS.contains(name)){
            if(mJournalCoverPhotosAdded.contains(localJournalCoverId)) {
                JournalCoverUploadWorker.enqueue(mContext, localJournalCoverId);
            }
        }else{
            if(Utils.isAllowedRemoteImageUrl(normalUrl)) {
                JournalCoverDownloadWorker.enqueue(mContext, localJournalCoverId);
            }
        }
    }

    /**
     * entries is optional: optJSONArray yields null when it is absent or not an array, and then no
     * entry is merged.
     */
    private void handle_journal_entry_actions(JSONObject journalResponse, long localJournalId) throws JSONException{
        JSONArray entryResponses = journalResponse.optJSONArray("entries");
        if(entryResponses != null) {
            for (int i = 0; i < entryResponses.length(); i++) {
                merge_changes_for_journal_entry(journalResponse, localJournalId, entryResponses.getJSONObject(i));
            }
        }
    }


    /**
     * For add, update, trash and saved, the entry is upserted with the journal's server id before
     * the local id, and then its photos are merged. delete removes the row locally, and nochange
     * does nothing.
     */
    private void merge_changes_for_journal_entry(JSONObject journalResponse, long localJournalId, JSONObject entryResponse) throws  JSONException{

        String entryAction = entryResponse.getString("sync_action");
        SyncAction entrySyncAction = SyncAction.valueOf(entryAction);

        long localEntryId;

        switch (entrySyncAction){
            case add:
            case update:
            case trash:
            case saved:
                localEntryId = mDbHelper.insertOrUpdateRemoteEntryFromJson(
                        entryResponse,
                        journalResponse.getInt("id"),
                        localJournalId);

                handle_entry_photo_actions(entryResponse, localEntryId);
                break;
            case delete:
                //delete the entry locally, by client id or else by remote id
                try{
                    // getLong throws JSONException when client_id is missing, which switches to
                    // the remote id. If id is missing as well, the exception leaves the method.
                    long clientEntryId = entryResponse.getLong("client_id");
                    mDbHelper.deleteEntry(clientEntryId);
                }catch (JSONException e){
                   long entryId = entryResponse.getLong("id");
                   mDbHelper.deleteEntryByRemoteId(entryId);
                }
                break;
        }
    }


    /**
     * reminders is optional, like entries, and each reminder is merged on its own.
     */
    private void handle_journal_reminder_actions(JSONObject journalResponse, long localJournalId) throws JSONException{
        JSONArray reminderResponses = journalResponse.optJSONArray("reminders");
        if(reminderResponses != null) {
            for (int i = 0; i < reminderResponses.length(); i++) {
                merge_changes_for_journal_reminder(journalResponse, localJournalId, reminderResponses.getJSONObject(i));
            }
        }
    }

    /**
     * Only add, update, trash and saved upsert; delete and nochange leave the reminder alone. This
     * call passes the local journal id before the server id, the reverse of the entry call.
     */
    private void merge_changes_for_journal_reminder(JSONObject journalResponse, long localJournalId, JSONObject reminderResponse) throws  JSONException{

        String reminderAction = reminderResponse.getString("sync_action");
        SyncAction reminderSyncAction = SyncAction.valueOf(reminderAction);

        switch (reminderSyncAction){
            case add:
            case update:
            case trash:
            case saved:
                mDbHelper.insertOrUpdateRemoteReminderFromJson(
                        reminderResponse,
                        localJournalId,
                        journalResponse.getInt("id"));
                break;
        }
    }


    /**
     * visible_photos wins, and photos is read only when visible_photos is absent or not an array.
     * Example: a reply with both keys uses only visible_photos.
     */
    private void handle_entry_photo_actions(JSONObject entryResponse, long localEntryId) throws JSONException{
        JSONArray photoResponses = entryResponse.optJSONArray("visible_photos");
        if(photoResponses == null){
           photoResponses = entryResponse.optJSONArray("photos");
        }

        if(photoResponses != null) {
            for (int i = 0; i < photoResponses.length(); i++) {
                merge_changes_for_entry_photo(entryResponse, localEntryId, photoResponses.getJSONObject(i));
            }
        }

    }

    /**
     * For add, update, trash and saved, the photo is upserted using the entry's server id, read
     * with getInt, and the local entry id. delete and nochange leave it alone.
     */
    private void merge_changes_for_entry_photo(JSONObject entryResponse, long localEntryId, JSONObject photoResponse) throws  JSONException{

        String photoAction = photoResponse.getString("sync_action");
        SyncAction photoSyncAction = SyncAction.valueOf(photoAction);

        long localPhotoId;



        switch (photoSyncAction){
            case add:
            case update:
            case trash:
            case saved:
                 localPhotoId = mDbHelper.insertOrUpdateRemotePhotoFromJson(
                        photoResponse,
                        entryResponse.getInt("id"),
                        localEntryId);

                // A saved photo is uploaded only when it was added in this run: it is marked
                // pending, so the upload of every pending photo after the merge sends it. Any
                // other action always queues a download.
                if(photoSyncAction == SyncAction.saved){
                    if(mPhotosAdded.contains(localPhotoId)) {
                        mDbHelper.markPhotoUploadIncomplete(localPhotoId);
                    }
                }else{
                    mContext.startService(new Intent(mContext, ImageDownloaderService.class).putExtra("_id", localPhotoId));
                }
                break;
        }
    }


    /**
     * add, update, trash and saved upsert the tag, then merge its journal and entry links with
     * both the local and the server tag id. nochange and delete do nothing. A reply without id
     * throws after the upsert has already run.
     */
    private void merge_changes_for_tag(JSONObject tagResponse) throws JSONException{


        Log.d(TAG, "IN MERGE_CHANGES_FOR_TAG");

        String tagAction = tagResponse.getString("sync_action");
        SyncAction tagSyncAction = SyncAction.valueOf(tagAction);
        long localTagId;

        switch (tagSyncAction){
            case add:
            case update:
            case trash:
            case saved:
                localTagId = mDbHelper.insertOrUpdateRemoteTagFromJson(tagResponse);
                long tagRemoteId = tagResponse.getLong("id");
                handle_journal_tags(tagResponse, localTagId, tagRemoteId);
                handle_entry_tags(tagResponse, localTagId, tagRemoteId);
                break;
            case nochange:
                break;
        }
    }

    /**
     * The journals array under a tag holds links, not journal records, and a missing array merges
     * none.
     */
    private void handle_journal_tags(JSONObject tagResponse, long localTagId, long remoteTagId) throws JSONException{
        JSONArray journalTagResponses = tagResponse.optJSONArray("journals");
        if(journalTagResponses != null) {
            for (int i = 0; i < journalTagResponses.length(); i++) {
                merge_changes_for_journal_tag(journalTagResponses.getJSONObject(i), localTagId, remoteTagId);
            }
        }
    }

    /**
     * Links are upserted for add, update, trash and saved; delete and nochange are ignored.
     */
    private void merge_changes_for_journal_tag(JSONObject journalTagResponse, long localTagId, long remoteTagId) throws JSONException{

        String journalTagAction = journalTagResponse.getString("sync_action");
        SyncAction journalTagSyncAction = SyncAction.valueOf(journalTagAction);

        switch (journalTagSyncAction) {
            case add:
            case update:
            case trash:
            case saved:
                mDbHelper.insertOrUpdateRemoteJournalTagFromJson(journalTagResponse, localTagId, remoteTagId);
            break;
        }
    }


    /**
     * The entries array under a tag holds entry links, which are optional like the journal links.
     */
    private void handle_entry_tags(JSONObject tagResponse, long localTagId, long remoteTagId) throws JSONException{
        JSONArray entryTagResponses = tagResponse.optJSONArray("entries");
        if(entryTagResponses != null) {
            for (int i = 0; i < entryTagResponses.length(); i++) {
                merge_changes_for_entry_tag(entryTagResponses.getJSONObject(i), localTagId, remoteTagId);
            }
        }
    }

    /**
     * Same action filter as the journal links.
     */
    private void merge_changes_for_entry_tag(JSONObject entryTagResponse, long localTagId, long remoteTagId) throws JSONException{

        String entryTagAction = entryTagResponse.getString("sync_action");
        SyncAction entryTagSyncAction = SyncAction.valueOf(entryTagAction);

        switch (entryTagSyncAction){
            case add:
            case update:
            case trash:
            case saved:
                mDbHelper.insertOrUpdateRemoteEntryTagFromJson(entryTagResponse, localTagId, remoteTagId);
                break;
        }
    }

    /**
     * Runs the call synchronously and returns the body text for a 2xx reply that has a body.
     * Anything else returns null after logging and reporting. A non-2xx reply reports its code,
     * message and error body, or unknown error when there is none. An IOException, including one
     * raised while reading a body, is reported with the endpoint path.
     */
    private String executeCall(retrofit2.Call<ResponseBody> call){

        // The path is read before execute so that both failure reports can name the endpoint.
        String endpoint = call.request().url().encodedPath();

        try {
            Response<ResponseBody> response = call.execute();
            final ResponseBody responseBody = response.body();
            if (response.isSuccessful() && responseBody != null) {
                // string() reads the whole body into memory.
                return responseBody.string();
            }

            final ResponseBody errorBody = response.errorBody();
            String errorStr = "unknown error";
            if (errorBody != null) {
                errorStr = errorBody.string();
            }

            Log.e(TAG, "Sync request failed: " + errorStr);
            ClientErrorReporter.report(response.code(), response.message(), errorStr, "", endpoint);

        }catch (IOException e){
            Log.e(TAG, "Sync request error", e);
            ClientErrorReporter.report(e, "", endpoint);
        }

        return null;
    }

}
