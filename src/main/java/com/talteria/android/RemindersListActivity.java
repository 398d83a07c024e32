/*
 * Shows the reminders of one journal as a list headed by a synthetic "New Reminder" row, and lets
 * the user create, edit or delete reminders. The journal id comes from the launching intent or the
 * saved state, and every list query and child screen uses it. populateListAdapter rebuilds the
 * merged cursor on create, on resume and after a delete, and performAction reads row ids from that
 * same cursor. When a sync finishes, onTaskComplete refreshes the list and leaves for the journal
 * list if the journal is now locked or deleted. Without an action bar the activity runs as a
 * dialog whose window size is capped.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

public class RemindersListActivity extends LockingListActivity implements AsyncTaskCompleteListener<Boolean> {

	/**
	 * Shared database adapter from getInstance; onCreate opens it before any query runs.
	 */
	private TalteriaDbAdapter mDbHelper;
	private Context mContext;
	private Long mLocalJournalId;
	/**
	 * Cursor behind the current list adapter; performAction resolves positions against it.
	 */
	private Cursor mCursor;
	/**
	 * True when no action bar is present, meaning the activity is themed as a dialog.
	 */
	private boolean mIsDialog;

	@Override
	public void onTaskPreExecute() {
		
	}
	
	@Override
	public void onTaskComplete(Boolean success) {
		// Only a successful sync refreshes the list and records the sync time.
		if(success) {
			if(mDbHelper != null && mDbHelper.isOpen()) {
				populateListAdapter();
			}
			
			getApp().setLastSyncTime(System.currentTimeMillis());
		}
				
		// Runs whether or not the sync succeeded, so a journal locked or deleted elsewhere is
		// still noticed.
		updateLocalValues();
	}
	
	/**
	 * Returns to the journal list when the journal of these reminders
	 * has been locked or deleted.
	 */
	private void updateLocalValues() {
		// The id check skips the query when no journal was passed in, because that case stores -1.
		if(mDbHelper != null && mDbHelper.isOpen() && mLocalJournalId > 0) {
			Cursor journal = mDbHelper.fetchJournal(mLocalJournalId);
			
			boolean deleted = false;
			boolean locked = false;
			
			// If the journal row is missing, both flags stay false and the activity stays open.
			if(journal.moveToFirst()) {
				mLocalJournalId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
				locked = journal.getLong(journal.getColumnIndexOrThrow("locked")) > 0;
				String status = journal.getString(journal.getColumnIndexOrThrow("status"));
				deleted = status.equals("DEL");
			}
			
			journal.close();
			
			if(deleted || locked) {
				getApp().setShouldSync(false);
				Intent i = new Intent(this, JournalListActivity.class);
				// With these flags an existing journal list on the back stack is reused and the
				// screens above it are cleared.
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_list);
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			// With an action bar the activity is a full screen that shows an up arrow.
			mIsDialog = false;
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
		}
		else {
			mIsDialog = true;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Converts pixels to dp, with 160 dpi as one dp per pixel. For example, 1600 px at 320
			// dpi is 800 dp.
			final float screenWidthInDP = metrics.widthPixels / (metrics.densityDpi / 160f);
			
			if(screenWidthInDP > 636f) {
				// Caps the width at 636 dp, rounded to whole pixels. At density 2.0 this is 636 *
				// 2 + 0.5, or 1272 px.
				params.width = (int)(636f * metrics.density + 0.5f);
			}
			else {
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
			}

			final float screenHeightInDP = metrics.heightPixels / (metrics.densityDpi / 160f);

			// The height is capped at 600 dp on tall screens; otherwise the window keeps its
			// themed height.
			if(screenHeightInDP > 600f) {
				params.height = (int)(600f * metrics.density + 0.5f);
			}
			
			getWindow().setAttributes(params);
			getListView().setPadding(0, 0, 0, 0);
		}
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// A missing extra gives -1, which makes updateLocalValues skip its journal check.
        	mLocalJournalId = extras.getLong("journalId", -1);
        } else if(savedInstanceState != null) {
        	mLocalJournalId = savedInstanceState.getLong("journalId");
        }
        
        mContext = getApplicationContext();
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();

        String title = getResources().getString(R.string.your_reminders);
		
		setTitle(title);
				
		populateListAdapter();
		
		//a long-press on an item opens the contextual action bar for it
		getListView().setLongClickable(true);
		// Single choice mode lets the long-pressed row stay marked while its action mode is shown.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(new ReminderActionModeHelper(this, getListView()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  Configuration config = getResources().getConfiguration(); 
	  
	  // Only large screen layouts are resized here, using the same 636 dp by 600 dp caps as
	  // onCreate.
	  if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		  WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		  params.copyFrom(getWindow().getAttributes());
		  DisplayMetrics metrics = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
		  final float screenWidthInDP = metrics.widthPixels / (metrics.densityDpi / 160f);
			
		  if(screenWidthInDP > 636f) {
			  params.width = (int)(636f * metrics.density + 0.5f);
		  }
		  else {
			  params.width = WindowManager.LayoutParams.MATCH_PARENT;
		  }

		  final float screenHeightInDP = metrics.heightPixels / (metrics.densityDpi / 160f);

		  if(screenHeightInDP > 600f) {
			  params.height = (int)(600f * metrics.density + 0.5f);
		  }
			  		  
		  getWindow().setAttributes(params);
	  }
	}
	
	@Override
	public void onBackPressed() {
		// The show-sync-dialog flag is cleared only when leaving the full-screen form.
		if(!mIsDialog) {
			getApp().setShowSyncDialog(false);
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		//back button
	    		getApp().setShowSyncDialog(false);
				// Up navigates to the journal's settings list, reusing an existing instance of it,
				// and does not call finish itself.
				Intent j = new Intent(this, JournalSettingsListActivity.class);
				j.putExtra("journalId", mLocalJournalId);
				j.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(j);
				return true;
	        case R.id.new_reminder:
	            createReminder();
	            return true;
	    }
	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.reminder_options_menu, menu);
	    return true;
	}
	
	@Override    
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the synthetic row with _id -1, so tapping it calls editReminder with -1.
        editReminder(id);
    }
	
	protected void editReminder(long id) {
		getApp().setShouldSync(false);
		Intent i = new Intent(this, ReminderEdit.class);
		i.putExtra("journalId", mLocalJournalId);
		i.putExtra("_id", id);
		startActivity(i);
	}
	
	protected void createReminder() {
		getApp().setShouldSync(false);
		
		// A non-pro user who already has a reminder in this journal is sent to the upgrade flow
		// instead of the editor.
		if(!getApp().isUserPro() && mDbHelper.countRemindersForJournal(mLocalJournalId) > 0) {
			//non-pro users with a reminder already are sent to the upgrade flow
			Intent i = new Intent(this, UpgradeFlowActivity.class);
			i.putExtra("source", "new_reminder_button");
			i.putExtra("page", 3);
			this.startActivity(i);
		}
		else {
			// Omitting "_id" lets the editor tell a new reminder from an edit.
			Intent i = new Intent(this, ReminderEdit.class);
			i.putExtra("journalId", mLocalJournalId);
			startActivity(i);
		}
	}
	
	protected void populateListAdapter() {
		Cursor remindersCursor = mDbHelper.fetchRemindersForJournal(mLocalJournalId);
		// The single row (_id -1, "New Reminder") is placed before the real reminders, so the
		// reminders start at position 1.
		MatrixCursor defaultCursor = new MatrixCursor(new String[] {"_id", "created"});
		defaultCursor.addRow(new String[] {"-1", "New Reminder"});
		Cursor[] cursors = {defaultCursor, remindersCursor};
		Cursor oldCursor = mCursor;
	    mCursor = new MergeCursor(cursors);
		
		// The activity closes the managed cursor with its lifecycle; the cursor it replaces is
		// released below, once the list has the new adapter.
		startManagingCursor(mCursor);
		// Only the "created" column is bound, to the row's title view.
		String[] from = new String[] { "created" };
        int[] to = new int[] { R.id.entry_title };
	    // Now create a cursor adapter and set it to display using our row
    	ReminderSqlCursorAdapter reminders = new ReminderSqlCursorAdapter(
    		this, R.layout.entries_row, mCursor, from, to);

    	setListAdapter(reminders);
    	if (oldCursor != null) {
    		stopManagingCursor(oldCursor);
    		oldCursor.close();
    	}
	}
	
	/**
    * Runs the action chosen in the contextual action bar for the
    * reminder at the given list position.
    * 
    * @param actionId
	 * @param position The position of the item in the list of row IDs
    * @return
    */
	public boolean performAction(int actionId, int position) {
		// If the list cursor has been closed, it is rebuilt the same way for position lookup; the
		// adapter is not replaced.
		if (mCursor == null || mCursor.isClosed()) {
	          Cursor remindersCursor = mDbHelper.fetchRemindersForJournal(mLocalJournalId);
	          MatrixCursor defaultCursor = new MatrixCursor(new String[] {"_id", "created"});
	          defaultCursor.addRow(new String[] {"-1", "New Reminder"});
	          Cursor[] cursors = {defaultCursor, remindersCursor};
	          mCursor = new MergeCursor(cursors);
	          startManagingCursor(mCursor);
		}
      
		// Position 0 is the synthetic row; the action mode helper starts no action for it.
		mCursor.moveToPosition(position);
      
		// The id is read now and captured as final, so the delete confirmation acts on this row
		// even if the cursor is replaced before the user answers.
		final long rowId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
		
		switch(actionId) { 
			case R.id.reminder_delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be dismissed by back or by an outside tap; only its buttons
				// close it.
				builder
				    .setMessage(R.string.delete_reminder_warning)
				       .setCancelable(false)
				       .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                getApp().trackMixpanelEvent("Delete Reminder");
				                // After the delete, the journal's last-updated time is bumped, the
				                // list is rebuilt, and a sync is queued.
				                mDbHelper.deleteReminder(rowId);	
				                mDbHelper.updateJournalLastUpdated(mLocalJournalId);
				        		populateListAdapter();
				        		SyncWorker.enqueue(getApp(), false);
				           }
				       })
				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				return true;
            case R.id.reminder_edit:
                editReminder(rowId);
                return true;
            default:
	      }
      
	      // Unhandled action ids return false.
	      return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the list on every resume shows changes made in ReminderEdit or the upgrade
		// flow.
		populateListAdapter();
		// Passes this activity as the task listener, which receives onTaskPreExecute and
		// onTaskComplete.
		Utils.autoSyncOnResume(this, this);
	}
}
