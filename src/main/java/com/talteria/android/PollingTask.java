/*
 * Downloads the outstanding blocks of one server sync request, one block at a time, and writes
 * their contents into the local database, then merges the full tag list. A caller must run
 * onPreExecute before doInBackground, because only onPreExecute loads the block counters.
 * onTaskComplete and onPostExecute then use the Boolean result to record the sync time and update
 * the notification. After each block the retrieved-block count is saved in the application, so a
 * later run starts at the next missing block. Each journal passes through the merge methods to its
 * cover, reminders, entries and photos, and each tag to its journal and entry links; all of them
 * share mDbHelper.
 */
package com.talteria.android;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.SyncService;
import com.talteria.android.network.api.TagService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Pulls the remaining sync blocks for one sync request, merges journals (with their covers and
 * reminders), entries, photos and tags into the local database, and reports success only when
 * every block was fetched.
 */
public class PollingTask implements AsyncTaskCompleteListener<Boolean> {
	
	private static final String TAG = "PollingTask";
	/**
	 * Retry delays after a failed poll: the delay starts at 1 s, grows by a factor of 1.7 per
	 * failure (1000, 1700, 2890 ms, and so on) and is capped at 30 s, and sleepWithJitter waits a
	 * random time up to the current delay.
	 */
	private static final long POLL_RETRY_BASE_DELAY_MS = 1000L;
	private static final long POLL_RETRY_MAX_DELAY_MS = 30_000L;
	private static final double POLL_RETRY_BACKOFF_MULTIPLIER = 1.7;
	private TalteriaApplication mApp;
    private String mRequestId;
    private TalteriaDbAdapter mDbHelper;
	/**
	 * Block counters copied from the application in onPreExecute; blocks are numbered from 1 in
	 * requests, so the next request asks for mBlocksRetrieved + 1.
	 */
	private long mTotalBlocks;
	private long mBlocksRetrieved;
	
	/**
	 * Constant names must match the sync_action strings exactly because they are parsed with
	 * valueOf; an unknown string throws IllegalArgumentException, and inside a block the poll loop
	 * catches it and fetches that block again.
	 */
	private enum SyncAction {
		add, update, trash, delete, saved, nochange
	}

	public PollingTask(TalteriaApplication application, 
			String request_id) {
		mApp = application;
        mRequestId = request_id;
	}

	@Override
	public void onTaskComplete(Boolean success) {
		// Only a complete poll updates the last sync time; a run that stops early leaves the
		// earlier time in place.
		if (success) {
			getApp().setLastSyncTime(System.currentTimeMillis());
		}
	}

	@Override
	public void onTaskPreExecute() { }

	@Override
	public boolean isFinishing() { return false; }

	@Override
	public TalteriaApplication getApp() {
		return mApp;
	}

	/**
	 * Must run before doInBackground, because it loads both counters from the application; if both
	 * stayed at zero, the loop would be skipped and the run reported as a success.
	 */
	protected void onPreExecute() {
		mTotalBlocks = mApp.getTotalPollBlocks();
		mBlocksRetrieved = mApp.getPollBlocksRetrieved(); 
		Utils.createSyncingNotificiation(mApp, "Talteria Auto Sync", "Retrieving remaining entries...");
	}

	protected Boolean doInBackground(Void... v) {
		Log.d(TAG, "POLLING RUNNING");
		SyncService syncService = RetrofitFactory.getInstance().create(SyncService.class);
		TagService tagService = RetrofitFactory.getInstance().create(TagService.class);
		
		mDbHelper = TalteriaDbAdapter.getInstance(mApp.getApplicationContext()).open();
		// Reset to the base delay after every block that is merged or reported not ready, so only
		// consecutive failures make it grow.
		long pollBackoffDelayMs = POLL_RETRY_BASE_DELAY_MS;
		// The loop ends when the device goes offline, the user logs out, or every block has been
		// fetched; only the last case leads to success below.
		while(Utils.isOnline(mApp) && mApp.isLoggedIn() && mBlocksRetrieved < mTotalBlocks) {
            Log.d(TAG, "Fetching poll block "+(mBlocksRetrieved+1)+" out of "+mTotalBlocks);
            try {
            	Map<String, Object> body = new HashMap<>();
            	body.put("sync_request_id", mRequestId);
            	body.put("block", mBlocksRetrieved + 1);
            	// A null result means an HTTP error or an I/O failure that executeCall has already
            	// reported; the same block is requested again after a jittered wait.
            	String responseBody = executeCall(syncService.poll(body));
            	if (responseBody == null) {
            		sleepWithJitter(pollBackoffDelayMs, "poll request failed (null response)");
            		pollBackoffDelayMs = nextBackoffDelayMs(pollBackoffDelayMs);
            		continue;
            	}
            	// Reopened on every pass because the previous pass closed the adapter after
            	// merging.
            	mDbHelper.open();
                JSONObject jObject = new JSONObject(responseBody);
                
                try {
                	// A block the server has not built yet is polled again after a fixed 10 s
                	// wait, without being counted and without growing the backoff; a reply without
                	// this key makes getBoolean throw, and the empty catch treats that as a ready
                	// block.
                	if (jObject.getBoolean("sync_block_not_ready")) {
                		mDbHelper.close();
                    	Thread.sleep(10000);
                    	pollBackoffDelayMs = POLL_RETRY_BASE_DELAY_MS;
                		continue;
                	}
                } catch (JSONException je) { /* pass */ }

                // Get the journals
                JSONArray journalsJson = jObject.getJSONArray("journals");
                for (int j = 0; j < journalsJson.length(); j++) {
                    JSONObject journalJson = journalsJson.getJSONObject(j);
                    merge_changes_for_journal(journalJson);
                }
                mDbHelper.close();
                // Counted and saved only after every journal in the block has merged, so a failure
                // part-way through leaves the block to be fetched again.
                mApp.setPollBlocksRetrieved(++mBlocksRetrieved);
                pollBackoffDelayMs = POLL_RETRY_BASE_DELAY_MS;

            } catch (Exception e) {
                Log.e(TAG, "Error during polling: " + e.getMessage());
                e.printStackTrace();
                ClientErrorReporter.report(e, "block=" + (mBlocksRetrieved + 1), "user/poll");
                sleepWithJitter(pollBackoffDelayMs, "exception during polling");
                pollBackoffDelayMs = nextBackoffDelayMs(pollBackoffDelayMs);
            }
        }
		
		boolean success = false;
		// Once every block is in, a final poll with block -1 is sent and its outcome is ignored,
		// so it cannot turn a complete poll into a failure; the application's shouldPoll flag is
		// then cleared.
		if (mBlocksRetrieved == mTotalBlocks) {
			try {
				Map<String, Object> body = new HashMap<>();
				body.put("sync_request_id", mRequestId);
				body.put("block", -1);
				executeCall(syncService.poll(body));
			} catch (Exception ex) { /* pass */ }
			mApp.setShouldPoll(false);
			success = true;
		}
		
		// Tags are fetched on every run, complete or not; a failed request skips the merge, and a
		// malformed reply is only logged and leaves the returned result unchanged.
		String tagsBody = executeCall(tagService.getAllTags());
		if (tagsBody != null) {
			try {
			JSONArray tagsJson = new JSONArray(tagsBody);
            for (int i = 0; i < tagsJson.length(); i++) {
                // Each array element wraps the tag object under the key tag.
                JSONObject tagJson = tagsJson.getJSONObject(i).getJSONObject("tag");
                merge_changes_for_tag(tagJson);
            }
			} catch (JSONException je) {
				Log.e(TAG, "Error after polling, while fetching tags: " + je.getMessage());
				je.printStackTrace();
			}
		}
		// Closes the adapter if a failed pass left it open.
		if (mDbHelper != null && mDbHelper.isOpen()) {
            mDbHelper.close();
        }
		
		return success;
	}

	/**
	 * Worked example: 1000 gives ceil(1700.0) = 1700, then 1700 gives 2890; after enough failures
	 * the product passes 30000 and the cap holds it there, while the lower clamp keeps any result
	 * at or above 1000.
	 */
	private static long nextBackoffDelayMs(long currentDelayMs) {
		long next = (long) Math.ceil(currentDelayMs * POLL_RETRY_BACKOFF_MULTIPLIER);
		if (next < POLL_RETRY_BASE_DELAY_MS) {
			next = POLL_RETRY_BASE_DELAY_MS;
		}
		return Math.min(next, POLL_RETRY_MAX_DELAY_MS);
	}

	private static void sleepWithJitter(long backoffCeilingMs, String reason) {
		// nextLong excludes its upper bound, so adding 1 makes the range 0 to the ceiling
		// inclusive; with a 1700 ms ceiling the wait is anywhere from 0 to 1700 ms, and Math.max
		// keeps the bound above the origin, which nextLong requires.
		long jitterMs = ThreadLocalRandom.current().nextLong(0, Math.max(1, backoffCeilingMs + 1));
		Log.w(TAG, "Polling retry backoff: sleeping " + jitterMs + "ms (base=" + backoffCeilingMs
				+ "ms) reason=" + reason);
		try {
			Thread.sleep(jitterMs);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag that Thread.sleep cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}

	protected void onProgressUpdate(Integer... progress) {
	    int i = progress[0];
	}
	
	/**
	 * Passes the result and the failure message to the notification helper.
	 */
	protected void onPostExecute(Boolean success) {
		Utils.updateNotification(mApp, success, "Talteria Auto Sync", "There was a problem retrieving the rest of your entries.");
	}
	
	/**
	 * Called when a sync block is received, to merge any changes into local journal data
	 * @param journalJson
	 */
	private void merge_changes_for_journal(JSONObject journalJson) throws JSONException {
        Log.d(TAG, "IN MERGE_CHANGES_FOR_JOURNAL");
        // A journal marked delete matches no case and is left untouched locally; an add, update,
        // trash or saved journal is written first so that its local id is available for the cover,
        // reminders and entries.
        SyncAction action = SyncAction.valueOf(journalJson.getString("sync_action"));
        switch (action) {
            case add:
            case update:
            case trash:
            case saved:
                long journalLocalId = mDbHelper.insertOrUpdateRemoteJournalFromJson(journalJson);
                handle_journal_cover_and_reminders(journalJson, journalLocalId);
                handle_journal_entry_actions(journalJson, journalLocalId);
                break;
            case nochange:
                // The journal itself is unchanged; if it exists locally,
                // still merge the changes of its cover, reminders and entries.
                long journalRemoteId = journalJson.getLong("id");
                // A nochange journal that has no local row is skipped entirely, entries included.
                Cursor cJour = mDbHelper.fetchJournalByRemoteId(journalRemoteId);
                try {
                    if(cJour.moveToFirst()) {
                        int colIdx = cJour.getColumnIndex("_id");
                        long thisJournalLocalId = cJour.getLong(colIdx);
                        handle_journal_cover_and_reminders(journalJson, thisJournalLocalId);
                        handle_journal_entry_actions(journalJson, thisJournalLocalId);
                    }
                } finally {
                    // The cursor is closed in finally even when a merge throws.
                    cJour.close();
                }
                break;
            default:
                // Nothing to merge for other actions
                break;
        }
    }
	   
   /**
    * Merges the journal's cover (queueing the download of its image, as a sync does) and its
    * reminders; delete and nochange are ignored for reminders.
    */
   private void handle_journal_cover_and_reminders(JSONObject journalJson, long journalLocalId) throws JSONException {
       // optString returns an empty string when normal_url is missing; the cover row is still
       // written, but a download is queued only for a URL that Utils.isAllowedRemoteImageUrl
       // accepts.
       JSONObject coverJson = journalJson.optJSONObject("journal_cover");
       if (coverJson != null) {
           String normalUrl = coverJson.optString("normal_url");
           long coverLocalId = mDbHelper.insertOrUpdateRemoteJournalCoverFromJson(coverJson, journalLocalId,
                   journalJson.getLong("id"), normalUrl);
           if (Utils.isAllowedRemoteImageUrl(normalUrl)) {
               JournalCoverDownloadWorker.enqueue(mApp, coverLocalId);
           }
       }
       JSONArray remindersJson = journalJson.optJSONArray("reminders");
       for (int j = 0; remindersJson != null && j < remindersJson.length(); j++) {
           // Each reminder carries its own sync_action; only reminders that add or change data are
           // written, linked to both the local and the remote journal id.
           SyncAction action = SyncAction.valueOf(remindersJson.getJSONObject(j).getString("sync_action"));
           if (action != SyncAction.delete && action != SyncAction.nochange) {
               mDbHelper.insertOrUpdateRemoteReminderFromJson(remindersJson.getJSONObject(j), journalLocalId,
                       journalJson.getLong("id"));
           }
       }
   }

   private void handle_journal_entry_actions(JSONObject journalJson, long journalLocalId) throws JSONException {
       // A journal without an entries array has no entries to merge.
       JSONArray entriesJson = journalJson.optJSONArray("entries");
       if (entriesJson == null) {
           return;
       }
       for (int j = 0; j < entriesJson.length(); j++) {
           JSONObject entryJson = entriesJson.getJSONObject(j);
           merge_changes_for_journal_entry(journalJson, journalLocalId, entryJson);
       }
   }
   
   private void merge_changes_for_journal_entry(JSONObject journalJson, long journalLocalId, JSONObject entryJson) throws JSONException {
       // Added, updated, trashed or saved entries are written first, and their photos are then
       // merged using the new local entry id; delete removes the local row by remote id, and no
       // photo handling follows.
       SyncAction action = SyncAction.valueOf(entryJson.getString("sync_action"));
       switch (action) {
           case add:
           case update:
           case trash:
           case saved:
               long entryLocalId = mDbHelper.insertOrUpdateRemoteEntryFromJson(entryJson, journalJson.getInt("id"), journalLocalId);
               handle_entry_photo_actions(entryJson, entryLocalId);
               break;
           case delete:
           	mDbHelper.deleteEntryByRemoteId(entryJson.getLong("id"));
           	break;
           default: // nochange
               // Do nothing!  This entry hasn't changed
               break;
       }
   }
   
   private void handle_entry_photo_actions(JSONObject entryJson, long entryLocalId) throws JSONException {
       // Prefer visible_photos, fall back to photos.
       JSONArray photosJson = entryJson.optJSONArray("visible_photos");
       if (photosJson == null) {
           photosJson = entryJson.optJSONArray("photos");
       }
       // An entry with neither array has no photo work.
       if (photosJson == null) {
           return;
       }
       for (int j = 0; j < photosJson.length(); j++) {
           JSONObject photoJson = photosJson.getJSONObject(j);
           merge_changes_for_entry_photo(entryJson, entryLocalId, photoJson);
       }
   }
   
   private void merge_changes_for_entry_photo(JSONObject entryJson, long entryLocalId, JSONObject photoJson) throws JSONException {
       SyncAction action = SyncAction.valueOf(photoJson.getString("sync_action"));
       switch (action) {
           case add:
           case update:
           case trash:
           case saved:
               // Each photo that is written starts ImageDownloaderService with its local id in the
               // _id extra, once per photo; photos marked delete are not removed here.
               long photoLocalId = mDbHelper.insertOrUpdateRemotePhotoFromJson(photoJson,
                       entryJson.getInt("id"), entryLocalId);
               mApp.startService(new Intent(mApp, ImageDownloaderService.class).putExtra("_id", photoLocalId));
               break;
           default:
               // Other actions are ignored for photos
               break;
       }
   }
   
   private void merge_changes_for_tag(JSONObject tagJson) throws JSONException {
       Log.d(TAG, "IN MERGE_CHANGES_FOR_TAG");
       // The tag row is written before its links so that the links can refer to its local id; the
       // remote id is passed along as well.
       SyncAction action = SyncAction.valueOf(tagJson.getString("sync_action"));
       switch (action) {
           case add:
           case update:
           case trash:
           case saved:
               long tagLocalId = mDbHelper.insertOrUpdateRemoteTagFromJson(tagJson);
               long tagRemoteId = tagJson.getLong("id");
               handle_journal_tags(tagJson, tagLocalId, tagRemoteId);
               handle_entry_tags(tagJson, tagLocalId, tagRemoteId);
               break;
           default:
               // Other actions are ignored for tags
               break;
       }
   }
   
   private void handle_journal_tags(JSONObject tagJson, long tagLocalId, long tagRemoteId) throws JSONException {
       // Journal links and entry links are merged independently; a missing array only skips that
       // kind of link.
       JSONArray journalsJson = tagJson.optJSONArray("journals");
       if (journalsJson == null) {
           return;
       }
       for (int j = 0; j < journalsJson.length(); j++) {
           JSONObject journalTagJson = journalsJson.getJSONObject(j);
           merge_changes_for_journal_tag(journalTagJson, tagLocalId, tagRemoteId);
       }
   }
   
   private void merge_changes_for_journal_tag(JSONObject journalTagJson, long tagLocalId, long tagRemoteId) throws JSONException {
       SyncAction action = SyncAction.valueOf(journalTagJson.getString("sync_action"));
       switch (action) {
           case add:
           case update:
           case trash:
           case saved:
               mDbHelper.insertOrUpdateRemoteJournalTagFromJson(journalTagJson, tagLocalId, tagRemoteId);
               break;
           default:
               // Other actions are ignored for journal tags
               break;
       }
   }
   
   private void handle_entry_tags(JSONObject tagJson, long tagLocalId, long tagRemoteId) throws JSONException {
       JSONArray entriesJson = tagJson.optJSONArray("entries");
       if (entriesJson == null) {
           return;
       }
       for (int j = 0; j < entriesJson.length(); j++) {
           JSONObject entryTagJson = entriesJson.getJSONObject(j);
           merge_changes_for_entry_tag(entryTagJson, tagLocalId, tagRemoteId);
       }
   }
   
   private void merge_changes_for_entry_tag(JSONObject entryTagJson, long tagLocalId, long tagRemoteId) throws JSONException {
       SyncAction action = SyncAction.valueOf(entryTagJson.getString("sync_action"));
       switch (action) {
           case add:
           case update:
           case trash:
           case saved:
               mDbHelper.insertOrUpdateRemoteEntryTagFromJson(entryTagJson, tagLocalId, tagRemoteId);
               break;
           default:
               // Other actions are ignored for entry tags
               break;
       }
   }

    private String executeCall(Call<ResponseBody> call) {
        // The endpoint path is read before the call runs so that both failure branches can name it
        // in the report.
        String endpoint = call.request().url().encodedPath();
        try {
            // Blocks the calling thread until the reply arrives or the request fails.
            Response<ResponseBody> response = call.execute();
            // Returns the body text only for a 2xx reply that has a body; HTTP errors and I/O
            // failures are logged, reported and turned into null, so callers check for null
            // instead of catching exceptions.
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
            String errorBody = response.errorBody() != null ? response.errorBody().string() : null;
            Log.e(TAG, "Sync request failed: " + errorBody);
            ClientErrorReporter.report(
                    response.code(),
                    response.message(),
                    errorBody != null ? errorBody : "",
                    "",
                    endpoint);
        } catch (IOException e) {
            Log.e(TAG, "Sync request error", e);
            ClientErrorReporter.report(e, "", endpoint);
        }
        return null;
    }
}
