package com.talteria.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talteria.android.concurrent.BackgroundExecutor;

public class JournalListActivity extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {

	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_LOCK = 1;
	private static final int ACTIVITY_UNLOCK = 2;
	private static final int ACTIVITY_GOPRO = 3;

	private TalteriaDbAdapter mDbHelper;
	private JournalSqlCursorAdapter mJournalsAdapter;
	private Cursor mCursor;

	GridView mGridView;

	private String mSelectedTime;
    private AlertDialog mDialog;
	private boolean mShouldUnlock;
	private long mUnlockId;
	private ProgressDialog mProgressDialog;
	private boolean isUnlockCheckRunning;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journals_grid);
		
		mGridView = (GridView) findViewById(R.id.journals_gridview);
		mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
		mDbHelper.open();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String toastMessage = extras.getString("toast_message");
            if (toastMessage != null && ! toastMessage.isEmpty()) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
            getIntent().removeExtra("toast_message");
        }

        checkForRemindersModal();

		// fillData() is not called here; onResume() calls it and always follows onCreate().

		LocalBroadcastManager.getInstance(this).
				registerReceiver(mMessageReceiver,
						new IntentFilter("com.talteria.android.JOURNAL_COVER_DOWNLOADED"));
	}

	/**
	 * Rebuilds the cursor and adapter from the database each time; called from onResume,
	 * onActivityResult, a finished sync and a cover broadcast received before any adapter exists.
	 */
	protected void fillData() {
		Cursor journalsCursor = mDbHelper.fetchAllJournals();

		// The fake new journal. This is what we will display along with all the actual journals.
		MatrixCursor extras = new MatrixCursor(new String[] { "_id", "name" });
		// The synthetic row has only "_id" and "name"; handlers that read "locked", "encrypted",
		// "is_master" or "is_slave" would find no such column on this row, so position 0 must be
		// routed to the new-journal handler instead.
		extras.addRow(new String[] { "-1", "New Journal" });
		// The adapter shows the rating card at position 0 and "New Journal" at 1 while the card is on.
		if (getApp().getShowRatingOption()) extras.addRow(new String[] { "-2", "Rate" });

		// Merging "New Journal" row and the list of all other journals.
		Cursor[] cursors = { extras, journalsCursor };
		Cursor oldCursor = mCursor;
		mCursor = new MergeCursor(cursors);
		// startManagingCursor ties this cursor to the activity lifecycle; the cursor it replaces
		// is released below, once the grid has the new adapter.
		startManagingCursor(mCursor);

		String[] from = new String[] { "name" };
		// The merged cursor puts the synthetic rows first, so grid position N maps to cursor row N
		// and real journals start at position 1 (2 while the rating card shows).
		int[] to = new int[] { R.id.journal_name };
		mJournalsAdapter = new JournalSqlCursorAdapter(this,
				R.layout.journal_cover_for_list, mCursor, from, to);
		mGridView.setAdapter(mJournalsAdapter);
		if (oldCursor != null) {
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		// Visible positions are only known after layout, so the preload runs on the next pass of
		// the grid's message queue rather than right after setAdapter.
		mGridView.post(() -> {
			if (mJournalsAdapter == null) {
				return;
			}
			int firstVisibleIndex = mGridView.getFirstVisiblePosition();
			int lastVisibleIndex = mGridView.getLastVisiblePosition();
			// Before layout the grid reports a last position below the first; the fallback
			// preloads indexes 0 to 5, or fewer when the adapter has under six rows (for example 3
			// rows gives 0 to 2).
			if (lastVisibleIndex < firstVisibleIndex) {
				// The grid isn't laid out yet, so assume the first few items are visible.
				firstVisibleIndex = 0;
				// 0-based indexes.
				lastVisibleIndex = Math.min(mJournalsAdapter.getCount() - 1, 5);
			}
			mJournalsAdapter.preloadVisibleJournalCovers(firstVisibleIndex, lastVisibleIndex);
		});
	}
	
    /**
     * Runs only while the app still flags reminder setup as pending, and is called once from
     * onCreate.
     */
    public void checkForRemindersModal() {
        if(getApp().getShowReminderSetup()) {
            // If this user has no reminders, show reminder modal
            Cursor remindersCursor = mDbHelper.fetchAllReminders();
            boolean hasReminders = false;
            boolean hasReminderOnMobile = false;
            // hasReminders becomes true for any non-empty cursor, even when the loop breaks early
            // on a mobile reminder.
            if(remindersCursor.moveToFirst()) {
                // Loop through each row
                while(!remindersCursor.isAfterLast()) {
                    // If this reminder is sent to mobile
                    if(remindersCursor.getLong(remindersCursor.getColumnIndex("send_mobile")) > 0) {
                        hasReminderOnMobile = true;
                        break;
                    }
                    remindersCursor.moveToNext();
                }
                hasReminders = true;
            }
            remindersCursor.close();
            // No reminders at all offers to create one; reminders that never go to mobile offer to
            // send them there; otherwise the prompt is turned off for good.
            if(!hasReminders) {
                showRemindersModal();
            }
            else if(!hasReminderOnMobile) {
                showSendRemindersToMobileModal();
            }
            else {
                // Don't show reminder setup again
                getApp().setShowReminderSetup(false);
            }
        }
    }

    private void showRemindersModal() {
        // Create custom dialog view
        View customDialog = getLayoutInflater().inflate(R.layout.reminders_modal, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView optionsTitleView = (TextView) customDialog.findViewById(R.id.options_title);
        optionsTitleView.setText(getString(R.string.remind_me_to_write) + " Every Day");
        TextView morningView = (TextView) customDialog.findViewById(R.id.morning);
        morningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "morning";
                saveReminderAndFinish();
            }
        });
        TextView noonView = (TextView) customDialog.findViewById(R.id.noon);
        noonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "noon";
                saveReminderAndFinish();
            }
        });
        TextView eveningView = (TextView) customDialog.findViewById(R.id.evening);
        eveningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "evening";
                saveReminderAndFinish();
            }
        });
        TextView noView = (TextView) customDialog.findViewById(R.id.reminders_no_thanks);
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't show reminder setup again
                getApp().setShowReminderSetup(false);
                mDialog.dismiss();
                Toast.makeText(JournalListActivity.this, "You can still manage your reminder settings from your Journal Settings page", Toast.LENGTH_LONG).show();
            }
        });
        mDialog = builder.create();
        mDialog.setView(customDialog, 0, 0, 0, 0);
        mDialog.show();
    }

    private void showSendRemindersToMobileModal() {
        // Create custom dialog view
        View customDialog = getLayoutInflater().inflate(R.layout.reminders_send_mobile_modal, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView yesView = (TextView) customDialog.findViewById(R.id.reminders_yes);
        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAllRemindersToMobile();
            }
        });
        TextView noView = (TextView) customDialog.findViewById(R.id.reminders_no_thanks);
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't show reminder setup again
                getApp().setShowReminderSetup(false);
                mDialog.dismiss();
                Toast.makeText(JournalListActivity.this, "You can still manage your reminder settings from your Journal Settings page", Toast.LENGTH_LONG).show();
            }
        });
        mDialog = builder.create();
        mDialog.setView(customDialog, 0, 0, 0, 0);
        mDialog.show();
    }

    /**
     * Creates the reminder on the default journal. With no active journal there is none to remind
     * about: the prompt closes and stays pending for a later start.
     */
    private void saveReminderAndFinish() {
        Cursor journalsCursor = mDbHelper.fetchDefaultJournal();
        if (!journalsCursor.moveToFirst()) {
            journalsCursor.close();
            mDialog.dismiss();
            return;
        }
        long journalId = journalsCursor.getLong(journalsCursor.getColumnIndex("_id"));
        journalsCursor.close();
        if(getApp().isUserPro()) {
            // Pro reminders store an hour of day: morning is 7, noon is 12 and anything else,
            // including "evening", is 19; free reminders store the time-of-day word itself.
            int time;
            if(mSelectedTime.equals("morning")) {
                time = 7;
            }
            else if(mSelectedTime.equals("noon")) {
                time = 12;
            }
            else {
                time = 19;
            }
            mDbHelper.createReminderForProUser(journalId, "daily", time, 0, true, true, 1, 0);
        }
        else {
            mDbHelper.createReminderForFreeUser(journalId, "daily", mSelectedTime, true, true, 1, 0);
        }

        // Don't show reminder setup again
        getApp().setShowReminderSetup(false);

        mDialog.dismiss();
        Toast.makeText(JournalListActivity.this, "Your reminder was created!\nYou can edit it in your Journal Settings.", Toast.LENGTH_LONG).show();
    }

    /**
     * Marks every stored reminder, across all journals, to be sent to mobile, passing each row's
     * own local journal id.
     */
    private void sendAllRemindersToMobile() {
        Cursor remindersCursor = mDbHelper.fetchAllReminders();

        if(remindersCursor.moveToFirst()) {
            // Loop through each row
            while(!remindersCursor.isAfterLast()) {
                long reminderId = remindersCursor.getLong(remindersCursor.getColumnIndex("_id"));
                long journalId = remindersCursor.getLong(remindersCursor.getColumnIndex("localJournalId"));
                mDbHelper.sendReminderToMobile(reminderId, journalId);
                remindersCursor.moveToNext();
            }
        }
        remindersCursor.close();

        // Don't show reminder setup again
        getApp().setShowReminderSetup(false);

        mDialog.dismiss();

        Toast.makeText(JournalListActivity.this, "Your reminders were updated!\nYou can always edit them in your Journal Settings.", Toast.LENGTH_LONG).show();
    }

    /**
	 * Handles a click on the "New Journal" button.
	 */
	public void handleNewJournalButtonClick() {
		getApp().setShouldSync(false);
		createJournal();
	}

    /**
     * Handles a click on a journal's lock button.
     *
     * @param position The position of the journal in the journal list.
     */
	public void handleLockButtonClick(int position) {
		// The handlers may run while the managed cursor has been closed by the lifecycle, so the
		// merged cursor is rebuilt here with the same layout fillData uses, keeping positions
		// consistent with the grid.
		if (mCursor == null || mCursor.isClosed()) {
			Cursor journalsCursor = mDbHelper.fetchAllJournals();
			// The fake new journal. This is what we will display along with all the actual journals.
			MatrixCursor extras = new MatrixCursor(new String[] { "_id", "name" });
			extras.addRow(new String[] { "-1", "New Journal" });
			if (getApp().getShowRatingOption()) extras.addRow(new String[] { "-2", "Rate" });
			// Merging "New Journal" row and the list of all other journals.
			Cursor[] cursors = { extras, journalsCursor };
			mCursor = new MergeCursor(cursors);
			startManagingCursor(mCursor);
		}

        // Move the cursor to the journal at this position
        mCursor.moveToPosition(position);
        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        // If this journal is locked, unlock it
		if(mCursor.getLong(mCursor.getColumnIndexOrThrow("locked")) != 0 ) {
			// If this journal is encrypted
			if(mCursor.getLong(mCursor.getColumnIndexOrThrow("encrypted")) > 0) {
				if (!isUnlockCheckRunning) mUnlockId = id;
				startUnlockCheck();
			}
			else {
			    // Make sure the JournalList doesn't sync
                getApp().setShouldSync(false);
                Intent intent = new Intent(this, JournalUnlock.class);
                intent.putExtra("journalId", id);
                startActivityForResult(intent, ACTIVITY_UNLOCK);
            }
		}
		// Otherwise, lock it
		else {
		    // If this is not a master or slave journal, lock it
            if(mCursor.getLong(mCursor.getColumnIndexOrThrow("is_master")) == 0 && mCursor.getLong(mCursor.getColumnIndexOrThrow("is_slave")) == 0) {

                // Make sure the JournalList doesn't sync
                getApp().setShouldSync(false);
                Intent intent = new Intent(this, JournalLock.class);
                intent.putExtra("journalId", id);
                startActivityForResult(intent, ACTIVITY_LOCK);
            }
            else {
                Toast.makeText(this, "Cannot lock a classroom journal.", Toast.LENGTH_LONG).show();
            }
		}
	}

    /**
     * Handles a click on a journal cover.
     *
     * @param position The position of the journal in the journal list.
     */
    public void handleJournalCoverClick(int position) {
        if (mCursor == null || mCursor.isClosed()) {
            Cursor journalsCursor = mDbHelper.fetchAllJournals();
            // The fake new journal. This is what we will display along with all the actual journals.
            MatrixCursor extras = new MatrixCursor(new String[] { "_id", "name" });
            extras.addRow(new String[] { "-1", "New Journal" });
            if (getApp().getShowRatingOption()) extras.addRow(new String[] { "-2", "Rate" });
            // Merging "New Journal" row and the list of all other journals.
            Cursor[] cursors = { extras, journalsCursor };
            mCursor = new MergeCursor(cursors);
            startManagingCursor(mCursor);
        }

        // Move the cursor to the journal at this position
        mCursor.moveToPosition(position);
        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        // If this journal is locked, unlock it
        if(mCursor.getLong(mCursor.getColumnIndexOrThrow("locked")) != 0 ) {
            // If this journal is encrypted
            if(mCursor.getLong(mCursor.getColumnIndexOrThrow("encrypted")) > 0) {
                if (!isUnlockCheckRunning) mUnlockId = id;
                startUnlockCheck();
            }
            else {
                // Make sure the JournalList doesn't sync
                getApp().setShouldSync(false);
                Intent intent = new Intent(this, JournalUnlock.class);
                intent.putExtra("journalId", id);
                startActivityForResult(intent, ACTIVITY_UNLOCK);
            }
        }
        else {
            // Make sure the JournalList doesn't sync after this
            getApp().setShouldSync(false);
            Intent i = new Intent(this, EntriesActivity.class);
            i.putExtra("journalId", id);
            startActivity(i);
        }
    }

	/**
	 * Handles a click on a journal's "New Entry" button.
	 *
	 * @param position The position of the journal in the journal list.
	 */
    public void handleNewEntryButtonClick(int position) {

        // Updating the journal cursor for the database change
        if (mCursor == null || mCursor.isClosed()) {

            Cursor journalsCursor = mDbHelper.fetchAllJournals();

            // The fake new journal. This is what we will display along with all the actual journals.
            MatrixCursor extras = new MatrixCursor(new String[]{"_id", "name"});
            extras.addRow(new String[]{"-1", "New Journal"});
            if (getApp().getShowRatingOption()) extras.addRow(new String[] { "-2", "Rate" });

            // Merging "New Journal" row and the list of all other journals.
            Cursor[] cursors = {extras, journalsCursor};
            mCursor = new MergeCursor(cursors);
            startManagingCursor(mCursor);
        }

        // Move the cursor to the journal at this position
        mCursor.moveToPosition(position);
        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

        if (mCursor.getLong(mCursor.getColumnIndexOrThrow("locked")) != 0) {

            // If this journal is encrypted
            if (mCursor.getLong(mCursor.getColumnIndexOrThrow("encrypted")) > 0) {
                if (!isUnlockCheckRunning) mUnlockId = id;
                startUnlockCheck();
            } else {
                getApp().setShouldSync(false);
                Intent i = new Intent(this, JournalUnlock.class);
                i.putExtra("journalId", id);
                startActivityForResult(i, ACTIVITY_UNLOCK);
            }
        } else {

            // Sync is switched off before leaving so returning to this list does not start a sync
            // on resume.
            getApp().setShouldSync(false);

            // If a large screen device is in landscape
            boolean isLargeScreen = (getResources().getBoolean(R.bool.isLargeScreen)) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            if(isLargeScreen) {
                Intent i = new Intent(this, EntriesActivity.class);
                i.putExtra("journalId", id);
                i.putExtra("closePane", true);
                startActivity(i);
            } else {
                Intent i = new Intent(this, PadActivity.class);
                i.putExtra("entryId", -1L);
                i.putExtra("journalId", id);
                startActivity(i);
            }
        }
    }

    /**
     * Handles a click on a journal's "Settings" button.
     *
     * @param position The position of the journal in the journal list.
     */
    public void handleSettingsButtonClick(int position) {

        // Updating the journal cursor for the database change
        if (mCursor == null || mCursor.isClosed()) {

            Cursor journalsCursor = mDbHelper.fetchAllJournals();

            // The fake new journal. This is what we will display along with all the actual journals.
            MatrixCursor extras = new MatrixCursor(new String[]{"_id", "name"});
            extras.addRow(new String[]{"-1", "New Journal"});
            if (getApp().getShowRatingOption()) extras.addRow(new String[] { "-2", "Rate" });

            // Merging "New Journal" row and the list of all other journals.
            Cursor[] cursors = {extras, journalsCursor};
            mCursor = new MergeCursor(cursors);
            startManagingCursor(mCursor);
        }

        // Move the cursor to the journal at this position
        mCursor.moveToPosition(position);
        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

        if (mCursor.getLong(mCursor.getColumnIndexOrThrow("locked")) != 0) {

            // If this journal is encrypted
            if (mCursor.getLong(mCursor.getColumnIndexOrThrow("encrypted")) > 0) {
                if (!isUnlockCheckRunning) mUnlockId = id;
                startUnlockCheck();
            } else {
                // Make sure the JournalList doesn't sync
                getApp().setShouldSync(false);
                Intent i = new Intent(this, JournalUnlock.class);
                i.putExtra("journalId", id);
                startActivityForResult(i, ACTIVITY_UNLOCK);
            }
        } else {
            getApp().setShouldSync(false);
            Intent i = new Intent(this, JournalSettingsListActivity.class);
            i.putExtra("journalId", id);
            i.putExtra("referrer", this.getLocalClassName());
            startActivity(i);
        }
    }

    @Override
    public void onTaskPreExecute() {

    }

    /**
     * Called when the background sync has finished.
     */
    @Override
    public void onTaskComplete(Boolean success) {
        // The adapter may be closed when a sync finishes after the activity was torn down, so the
        // journals are refilled only while it is still open; the sync time is saved only on
        // success.
        if(success) {
            // The database adapter may have been closed by the time onTaskComplete is called

            // Refresh the journals
            if(mDbHelper != null) {
                if (mDbHelper.isOpen()) {
                    fillData();
                }
            }

            // Save sync date
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        //Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        if(getApp().isUserPro()) {
            inflater.inflate(R.menu.pro_user_journal_options_menu, pMenu);
        }
        else {
            inflater.inflate(R.menu.free_user_journal_options_menu, pMenu);
        }

        return true;
    }

    /**
     * The menu is rebuilt on every prepare so a change in pro status, picked up by
     * invalidateOptionsMenu in onResume, swaps between the pro and free menus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        //Inflate the menu items
        pMenu.clear();
        MenuInflater inflater = getMenuInflater();
        if(getApp().isUserPro()) {
            inflater.inflate(R.menu.pro_user_journal_options_menu, pMenu);
        }
        else {
            inflater.inflate(R.menu.free_user_journal_options_menu, pMenu);
        }
        return super.onPrepareOptionsMenu(pMenu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Make sure the JournalList doesn't sync after one of these actions
		getApp().setShouldSync(false);
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.new_journal:
                createJournal();
	    		return true;
	    	case R.id.settings:
	    		Intent settingsActivity = new Intent(this, SettingsListActivity.class);
	    		settingsActivity.putExtra("referrer", this.getLocalClassName());
				startActivity(settingsActivity);
	    		return true;
	    	case R.id.help:
	    		Intent helpActivity = new Intent(this, HelpActivity.class);
	    		helpActivity.putExtra("referrer", this.getLocalClassName());
	    		startActivity(helpActivity);
	    		return true;
            case R.id.go_pro:
                Intent intent = new Intent(this, UpgradeFlowActivity.class);
                intent.putExtra("source", "go_pro_button");
                intent.putExtra("page", 0);
                startActivity(intent);
                return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}

    /**
     * Only pro users can create journals; free users are sent to the upgrade flow tagged with the
     * new-journal source.
     */
    private void createJournal() {
        if(getApp().isUserPro()) {
            Intent i = new Intent(this, JournalEdit.class);
            startActivityForResult(i, ACTIVITY_CREATE);
        }
        else {
            Intent intent = new Intent(this, UpgradeFlowActivity.class);
            intent.putExtra("source", "new_journal_button");
            intent.putExtra("page", 0);
            startActivity(intent);
        }
    }

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every returning child result refreshes the list, whatever the request or result code,
		// since lock, unlock and create can all change journal rows.
		fillData();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // A showing progress dialog is dismissed and dropped on pause so it does not outlive the
        // visible window.
        if(mProgressDialog != null) {
            if(mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replacing the intent lets onResume read a toast message delivered to an existing
		// instance.
		setIntent(newIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Lock auto-locking journals
		getApp().lockAutoLockingJournals();
		
		fillData();
		invalidateOptionsMenu();

        Utils.autoSyncOnResume(this, this);

		// Check if we need to display a toast message
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String toastMessage = extras.getString("toast_message");
            if (toastMessage != null && ! toastMessage.isEmpty()) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
            getIntent().removeExtra("toast_message");
        }
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mJournalsAdapter != null) {
				// A cover was downloaded, so refresh the adapter's cover cache.
				mJournalsAdapter.refreshJournalCoverCache();
			} else {
				// No adapter yet, so build it with fillData().
				fillData();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is removed here so broadcasts never reach a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();

        // Destroying this activity relocks the app whenever a passcode is set.
        if(getApp().isPasscodeSet()) {
            getApp().setLocked();
        }
		
		if (mDbHelper != null) {
            mDbHelper.close();
        }
	}

    /**
     * The flag drops repeat taps while a connectivity check is pending; it is cleared in both
     * callbacks so a later tap can start a new check.
     */
    private void startUnlockCheck() {
        if (isUnlockCheckRunning) return;
        isUnlockCheckRunning = true;
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(Utils.isOnline(this)), new BackgroundExecutor.Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                isUnlockCheckRunning = false;
                // Encrypted journals are unlocked only when online; offline or on error the user
                // gets the offline message and any progress dialog is dismissed.
                if(result) {
                    getApp().setShouldSync(false);
                    Intent i = new Intent(JournalListActivity.this, JournalUnlock.class);
                    // mUnlockId is read when the check finishes, so it holds the id of the journal
                    // whose tap started the running check.
                    i.putExtra("journalId", mUnlockId);
                    startActivityForResult(i, ACTIVITY_UNLOCK);
                } else {
                    if(mProgressDialog != null) {
                        if(mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                    Toast.makeText(JournalListActivity.this, R.string.journal_encryption_unlock_offline, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                isUnlockCheckRunning = false;
                if(mProgressDialog != null) {
                    if(mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
                Toast.makeText(JournalListActivity.this, R.string.journal_encryption_unlock_offline, Toast.LENGTH_LONG).show();
            }
        });
    }
}
