/*
 * Shows the settings screen for one journal, picked by the "journalId" extra or by saved state, as
 * four tappable rows plus a footer with the journal's email address and a delete button. onCreate
 * opens the shared database helper, reads the journal's name and classroom flags, and builds the
 * list. onResume rebuilds the list and starts an automatic sync, whose result comes back through
 * onTaskComplete. Row taps are dispatched by title text to the lock, edit, sort-order and
 * reminders screens, most of them after sync is switched off. After a sync, or after a lock
 * result, the activity leaves for the journal list if the journal is locked, deleted or gone.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own AsyncTaskCompleteListener, so the auto-sync started in onResume reports back to
 * onTaskComplete here.
 */
public class JournalSettingsListActivity extends LockingListActivity implements AsyncTaskCompleteListener<Boolean> {

	/**
	 * Request codes for startActivityForResult, checked again in onActivityResult.
	 */
	private static final int ACTIVITY_LOCK = 1;
	private static final int ACTIVITY_EDIT = 2;
	private static final int ACTIVITY_REMINDERS = 3;
	/**
	 * Id passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_DELETE_JOURNAL_ID = 4;
	/**
	 * Replaced with a new MergeAdapter on every populateListAdapter call.
	 */
	private MergeAdapter adapter = null;
	/**
	 * Boxed Long, set from the extras with a default of -1 or from the saved state.
	 */
	private Long mLocalJournalId;
	/**
	 * True when the journal row is either master or slave.
	 */
	private boolean mIsClassroom;
	/**
	 * Only this flag blocks editing, while the wider classroom flag blocks locking.
	 */
	private boolean mIsSlave;
	/**
	 * One list reused across rebuilds, so buildJournalSettingsList must clear it first.
	 */
	private final List<Map<String, ?>> journalSettings = new LinkedList<>();
    private TalteriaDbAdapter mDbHelper;
    private String mJournalEmail;

    private TextView mJournalEmailView;
    private Button mDeleteJournalButton;

    /**
     * Used for Up navigation through Utils.getReferringContext, and handed to the app on pause.
     */
    private String mReferrer;

    /**
     * True when there is no support action bar; the window is then sized by hand and Back leaves
     * the sync-dialog flag alone.
     */
    private boolean mIsDialog;


	/**
	 * Keys of each row map; the adapter binds only title and info to views.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_INFO = "info";
	public static final String IS_SWITCH = "is_switch";
	
	private Context mContext;

	static final int DIALOG_WIPEDATA_ID = 0;
	static final int DIALOG_OFFLINE_LOGOUT_ID = 1;
	static final int DIALOG_UNSYNCED_LOGOUT_ID = 2;
	static final int DIALOG_ENTRY_ORDER_ID = 3;
	
    @Override
    public void onTaskPreExecute() {

    }


    /**
     * Only a successful sync stamps the sync time, but the journal is rechecked either way.
     */
    @Override
    public void onTaskComplete(Boolean result) {
        if (result) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }

        updateLocalValues();
    }


    // Leaves the settings when the journal was deleted, locked or is no longer found
    private void updateLocalValues() {
        // Skips the check when the helper is missing or already closed.
        if (mDbHelper != null && mDbHelper.isOpen()) {
            
            // Ids of zero or below, such as the -1 default, are never looked up.
            if (mLocalJournalId > 0) {
                Cursor journal = mDbHelper.fetchJournal(mLocalJournalId);
                boolean remove = true;
                boolean locked = false;
                // If no row comes back, remove stays true, so a journal that is gone also sends
                // the user to the list.
                if (journal.moveToFirst()) {
                    mLocalJournalId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
                    locked = journal.getLong(journal.getColumnIndexOrThrow("locked")) > 0;
                    // A status of "DEL" marks the journal as deleted.
                    remove = journal.getString(journal.getColumnIndexOrThrow("status")).equals("DEL");
                }
                journal.close();

                if (remove || locked) {
                	// Sync is switched off before the screen leaves.
                	getApp().setShouldSync(false);
                    Intent intent = new Intent(JournalSettingsListActivity.this, JournalListActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing journal list instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
    
                
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.journal_settings);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			mIsDialog = false;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			// Without an action bar the activity is shown as a dialog, so its width is set here.
			mIsDialog = true;

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(getWindow().getAttributes());
			 DisplayMetrics metrics = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getMetrics(metrics);

			 // densityDpi / 160 is the scale factor, so width is in dp. Example: 1600 px at 320
			 // dpi gives factor 2 and 800 dp; that is above 636, so lp.width = 636 * 2 + 0.5 =
			 // 1272 px, where the 0.5 rounds to nearest. Narrower screens fill the width.
			 float density = metrics.densityDpi / 160f;
			 float width = metrics.widthPixels / density;
			 
			 if (width > 636) {
			 	lp.width = (int) (636 * metrics.density + 0.5f);
			 } else {
			 	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			 }
			 
			 this.getWindow().setAttributes(lp);
			 // Removes the list padding in dialog mode.
			 getListView().setPadding(0, 0, 0, 0);
		}

		Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	
		// Extras win over saved state; an extra without "journalId" yields -1.
		if (extras != null) {
			mLocalJournalId = extras.getLong("journalId", -1);
			mReferrer = extras.getString("referrer");
		} else if (savedInstanceState != null) {
			mLocalJournalId = savedInstanceState.getLong("journalId");
			mReferrer = savedInstanceState.getString("referrer");
		}
        
		mContext = getApplicationContext();

        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        // The helper is opened before any fetch and is closed again in onDestroy.
        mDbHelper.open();
        
        Cursor localJournal = mDbHelper.fetchJournal(mLocalJournalId);
		String name = localJournal.getString(localJournal.getColumnIndexOrThrow("name"));
		mJournalEmail = localJournal.getString(localJournal.getColumnIndexOrThrow("journal_email"));

		mIsSlave = localJournal.getLong(localJournal.getColumnIndexOrThrow("is_slave")) != 0;
		// A slave journal counts as classroom even when is_master is 0.
		mIsClassroom = (localJournal.getLong(localJournal.getColumnIndexOrThrow("is_master")) != 0) || mIsSlave;


		localJournal.close();


		setTitle(name + " " + this.getResources().getString(R.string.settings));

		populateListAdapter();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only large screen layouts are resized again on a configuration change, with the same
		// width rule as onCreate.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		   
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(getWindow().getAttributes());
			 DisplayMetrics metrics = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getMetrics(metrics);

			 float density = metrics.densityDpi / 160f;
			 float width = metrics.widthPixels / density;
			 
			 if (width > 636) {
			 	lp.width = (int) (636 * metrics.density + 0.5f);
			 } else {
			 	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			 }
			 
			 this.getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Only full-screen mode clears the show-sync-dialog flag on Back.
		if (! mIsDialog) {
	
			getApp().setShowSyncDialog(false);
		}

		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			getApp().setShowSyncDialog(false);

			// Up returns to the referring screen with the journal id; CLEAR_TOP brings that screen
			// forward rather than adding a copy.
			Intent intent = new Intent(this, Utils.getReferringContext(mReferrer));
			intent.putExtra("journalId", mLocalJournalId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
	
			return true;
		}
	
		return super.onOptionsItemSelected(item);
	}
    
	private void populateListAdapter() {
		
		// Rebuilt from scratch so the sort-order row and the footer reflect current values.
		adapter = new MergeAdapter();
		adapter.addAdapter(buildJournalSettingsList());
		
		View view = getLayoutInflater().inflate(R.layout.journal_settings_footer, null);
		// The footer is added as a disabled view, so it is not a clickable list row.
		adapter.addView(view, false);
		
		mJournalEmailView = (TextView) view.findViewById(R.id.journal_email_info);

		if (getApp().isUserPro()){
			// Appends to the label text from the layout: pro users see the journal's own address,
			// others a fixed address.
			mJournalEmailView.setText(mJournalEmailView.getText() + mJournalEmail);
		} else {
			mJournalEmailView.setText(mJournalEmailView.getText() + "setup@mail.example");
		}
		
		mJournalEmailView.setTypeface(getApp().getRobotoFont());

		mDeleteJournalButton = (Button) view.findViewById(R.id.delete_journal_button);
		
		mDeleteJournalButton.setTypeface(getApp().getRobotoFont());
		mDeleteJournalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			 
				showDialog(DIALOG_DELETE_JOURNAL_ID);
			}
		});

		setListAdapter(adapter);
	}
	
	
	// Emails the journal email address, or opens the upgrade flow for non-pro users
	public void emailJournal(View view) {
		if (getApp().isUserPro()) {
			getApp().setShowSyncDialog(false);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// EXTRA_EMAIL pre-fills the journal address as recipient, and the chooser lets the
			// user pick a mail app.
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mJournalEmail});
			startActivity(Intent.createChooser(i, "Send mail..."));
		} else {
			Intent upgrade = new Intent(this, UpgradeFlowActivity.class);
			upgrade.putExtra("source", "talteria_post_address");
			upgrade.putExtra("page", 5);		
			startActivity(upgrade);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Footer views are not HashMaps, so only the setting rows reach the dispatch below.
		if (l.getAdapter().getItem(position) instanceof HashMap<?,?>) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) l.getAdapter().getItem(position);

			// Dispatch is by exact title, so these strings must match those added in
			// buildJournalSettingsList.
			if (item.get(ITEM_TITLE).equals("Lock Journal")) {
				// Both master and slave journals are refused here.
				if (mIsClassroom) {
					Toast.makeText(JournalSettingsListActivity.this, "Cannot lock a classroom journal.", Toast.LENGTH_LONG).show();
				} else {
					getApp().setShouldSync(false);
	
					Intent i = new Intent(this, JournalLock.class);
					i.putExtra("journalId", mLocalJournalId);
					startActivityForResult(i, ACTIVITY_LOCK);
				}
	
			} else if (item.get(ITEM_TITLE).equals("Edit Journal")) {
				if (mIsSlave) {
					Toast.makeText(JournalSettingsListActivity.this, "Cannot edit a classroom journal.", Toast.LENGTH_LONG).show();
				} else {
					getApp().setShouldSync(false);
	
					Intent i = new Intent(this, JournalEdit.class);
					i.putExtra("journalId", mLocalJournalId);
					startActivityForResult(i, ACTIVITY_EDIT);
				}
			} else if (item.get(ITEM_TITLE).equals("Sort Entries By")) {
	
				showDialog(DIALOG_ENTRY_ORDER_ID);
			} else if (item.get(ITEM_TITLE).equals("Reminders")) {
				getApp().setShouldSync(false);
	
				Intent i = new Intent(this, RemindersListActivity.class);
				i.putExtra("journalId", mLocalJournalId);
				startActivityForResult(i, ACTIVITY_REMINDERS);
			}
		}
	}
    
    // Need to refetch journal name when coming back from journal edit window
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Cancelled or failed results are ignored.
    	if (resultCode == RESULT_OK) {
    		if (requestCode == ACTIVITY_LOCK) {
	
			// In dialog mode the sync dialog is switched back on before leaving.
			if (mIsDialog) {
				getApp().setShowSyncDialog(true);			
			}

			
    			Intent i = new Intent(this, JournalListActivity.class);
    			// NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to the locked
    			// journal's screens.
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			startActivity(i);
    			finish();
    		} else if (requestCode == ACTIVITY_EDIT) {
    			
    			// The edit screen may have renamed the journal, so the title is read again.
    			Cursor localJournal = mDbHelper.fetchJournal(mLocalJournalId);
        		String name = localJournal.getString(localJournal.getColumnIndexOrThrow("name"));
        		localJournal.close();
        		
        		setTitle(name + " " + this.getResources().getString(R.string.settings));
    			
    			Toast.makeText(JournalSettingsListActivity.this, "Your changes have been saved!", Toast.LENGTH_LONG).show();
    		}
    	} 
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch(id) {
        	case DIALOG_DELETE_JOURNAL_ID:
				// Not cancelable, so only the two buttons close the warning.
				builder.setMessage(R.string.delete_journal_warning)
		           .setCancelable(false)
		           .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   // deleteJournal also finishes this activity; a sync is queued right after
		        	   // the local delete.
		        	   deleteJournal(mLocalJournalId);

		        	   getApp().setShowSyncDialog(false);
					   SyncWorker.enqueue(getApp(), false);
		           }
		        		   
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		           });
		        		dialog = builder.create();
		        		break;
        	// Managed dialogs are built once per id, so the preselection below is computed on
        	// first showing.
        	case DIALOG_ENTRY_ORDER_ID:
        		// Item order must match the indexes chosen below: created 0, modified 1, opened 2.
        		final CharSequence[] items = {"Date Created", "Last Modified", "Last Opened"};
				
        		String currentOrder = getApp().getEntryOrderForJournal(mLocalJournalId);
        	
        		int optionSelected = 0;
        		if (currentOrder.equals("created")) {
        			optionSelected = 0;
        		} else if (currentOrder.equals("modified")) {
        			optionSelected = 1;
        		} else if (currentOrder.equals("opened")) {
        			optionSelected = 2;
        		} else {
        			// An unknown stored order gives -1, so no item is preselected.
        			optionSelected = -1;
        		}
        		
        		// Set up the builder
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle("Entry Sort Order");
        		
        		builder.setSingleChoiceItems(items, optionSelected, new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int item) {
        		       //Save
        		    	if (items[item].equals("Date Created")) {
        		    		getApp().setEntryOrderForJournal(mLocalJournalId, "created");
        		    	} else if (items[item].equals("Last Modified"))  {
        		    		getApp().setEntryOrderForJournal(mLocalJournalId, "modified");
        		    	} else if (items[item].equals("Last Opened")) {
        		    		getApp().setEntryOrderForJournal(mLocalJournalId, "opened");
        		    	}
        		 
        		        dialog.dismiss();
        		        // Rebuilds the list so the Sort Entries By row shows the new order.
        		        populateListAdapter();
        		    }
        		});
        		
        		// Create the alert dialog
        		dialog = builder.create();
        		break;
        	default:
                dialog = null;
        }
        return dialog;
    }

    
    private void deleteJournal(long localJournalId) {
    	// Finishing here closes settings; the helper itself is closed later in onDestroy.
    	mDbHelper.deleteJournal(localJournalId);
  	  	finish();
    }
   	

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity without extras still knows its journal and referrer.
		outState.putLong("journalId", mLocalJournalId);
		outState.putString("referrer", mReferrer);
	}
    

	/**
	 * This method builds the list of journal settings, each item
	 * contains several bits of information and is used to map those descriptors
	 * to two simple text fields that users see in the item view.
	 * 
	 */
	private SimpleAdapter buildJournalSettingsList() {
		// Without this clear, each rebuild on resume would add the rows again.
		journalSettings.clear();


		// add journal info
		journalSettings.add(createComplexItem("Lock Journal", ""));
		journalSettings.add(createComplexItem("Edit Journal", ""));
		
		
		// The info column shows the readable name of the journal's current sort order.
		journalSettings.add(createComplexItem("Sort Entries By", getApp().getEntryOrderForJournalForDisplay(mLocalJournalId.longValue())));

		journalSettings.add(createComplexItem("Reminders", ""));

		
		// Only title and info are bound, to list_item_title and list_item_info; IS_SWITCH stays in
		// the map unbound.
		return new RobotoAdapter(this, journalSettings, R.layout.settings_complex_list_item, new String[] { ITEM_TITLE, ITEM_INFO }, new int[] { R.id.list_item_title, R.id.list_item_info });

	}

	/**
	 * Builds a plain row whose IS_SWITCH value is the string "false".
	 */
	public Map<String, String> createComplexItem(String title, String info) {
		Map<String, String> item = new HashMap<String, String>();
		
		item.put(ITEM_TITLE, title);
		item.put(ITEM_INFO, info);
		item.put(IS_SWITCH, "false");

		return item;
	}

	/**
	 * Same map shape as createComplexItem, but IS_SWITCH is "true".
	 */
	public Map<String, String> createSwitchItem(String title, String info) {
		Map<String, String> item = new HashMap<String, String>();
		
		item.put(ITEM_TITLE, title);
		item.put(ITEM_INFO, info);
		item.put(IS_SWITCH, "true");

		return item;
	}

    
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the current journal and referrer in the app each time the screen is paused.
		getApp().setLastJournalId(mLocalJournalId);
		getApp().setReferrer(mReferrer);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Rebuilds on resume to pick up changes made in the child screens, then starts the
		// auto-sync with this activity as the listener.
		populateListAdapter();
		Utils.autoSyncOnResume(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Closes the helper opened in onCreate.
		 if(mDbHelper !=null) {
 			 mDbHelper.close();
		 }
	}
}
