/*
 * Shows one journal's entries, either as a list and editor side by side or as a list that opens
 * each entry in a separate pad screen. onCreate reads the journal row, sends the user back to the
 * journal list if the row is missing or locked, and then decides between single and dual pane.
 * Selecting an entry leads to the pad screen, the unlock screen or a swap of the editor fragment;
 * locked, encrypted entries first go through a background online check. When a sync finishes, the
 * journal and the current entry are checked again. The options menu, the dialogs and the activity
 * results handle locking, deleting and photos through the fragments found by tag or id.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.talteria.android.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the sync completion listener through onTaskComplete and as the list fragment's selection
 * listener through onEntrySelected, so both fragments and background work report back here.
 */
public class EntriesActivity extends LockingFragmentActivity implements 
	AsyncTaskCompleteListener<Boolean>, EntryListActivity.OnEntrySelectedListener {
	protected static final String CURRENT_TAB = "currentTab";
    /**
     * Fragment tags used with findFragmentByTag for the list and the editor.
     */
    public static final String TAB_ENTRIES_TAG = "Entries";
    public static final String TAB_PAD_TAG = "Pad";
	private TalteriaDbAdapter mDbHelper;
	/**
	 * Row id of the entry being shown; -1 means none, which is the default read from the intent
	 * and saved state.
	 */
	private long mCurrentEntryRowId;
    /**
     * Local database id of the journal, used for every query and passed on to every screen that is
     * launched; it is 0 when the intent carries no "journalId".
     */
    private long mLocalJournalId;
    private long mRemoteJournalId;
    private String mJournalName;
    private boolean mShouldUnlock;
    /**
     * Row id of the encrypted entry that is waiting for the online check; it must be set before
     * startUnlockCheck because the success callback reads it.
     */
    private long mUnlockId;
    private String mUnlockName;
    /**
     * Classroom flags read from the journal row's is_master and is_slave columns, where any
     * nonzero value counts as true.
     */
    private boolean mIsMaster;
    private boolean mIsSlave;
    /**
     * True only when both the list fragment and the details view exist in the inflated layout; it
     * is worked out again in onCreate and onNewIntent.
     */
    private boolean mDualPane;
    /**
     * Orientation last acted on, so onConfigurationChanged reacts only when the orientation really
     * changes and not to other configuration changes.
     */
    private int mLastOrientation;
    /**
     * Kept in a field so the gallery and camera button handlers can dismiss the dialog after
     * starting their intent.
     */
    private Dialog mPhotoSourceDialog;
    /**
     * Absolute path of the file handed to the camera app, set by createImageFile and read when the
     * ACTIVITY_TAKE_IMAGE result arrives.
     */
    private String mCurrentPhotoPath;
    protected long mDialogEntryId;
    private boolean mScrollToTop;
    /**
     * Guards startUnlockCheck so repeated taps start only one online check at a time; both
     * callbacks reset it.
     */
    private boolean isUnlockCheckRunning;

    // Activity request codes
    protected static final int ACTIVITY_SELECT_IMAGE = 0;
    /**
     * Request codes passed to startActivityForResult and sorted in onActivityResult; codes that
     * are not handled there go to the superclass, so the values must stay distinct.
     */
    protected static final int ACTIVITY_TAKE_IMAGE = 1;
    protected static final int ACTIVITY_VIEW_PHOTO = 2;
    protected static final int ACTIVITY_LOCK = 3;
    protected static final int ACTIVITY_UNLOCK = 4;
    protected static final int ACTIVITY_SHARE = 5;
    protected static final int ACTIVITY_VIEW_TAGS = 6;

    // Dialog IDs
    protected static final int DIALOG_CHOOSE_PHOTO = 1;
    /**
     * Dialog ids given to showDialog and built in onCreateDialog; an unknown id yields null.
     */
    protected static final int DIALOG_WARN_FORMATTING = 2;
    protected static final int DIALOG_SHARED_ENTRY = 3;
    protected static final int DIALOG_SUBMITTED_ENTRY = 4;
    protected static final int DIALOG_RECEIVED_ENTRY = 5;
    protected static final int DIALOG_OFFLINE_GET_MORE_ENTRIES_ID = 6;
    protected static final int DIALOG_DELETE_ENTRY_ID = 7;
    protected static final int DIALOG_DELETE_PHOTO_ID = 8;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journal_entries);
        // Baseline for the orientation comparison in onConfigurationChanged.
        mLastOrientation = getResources().getConfiguration().orientation;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Shared adapter opened here and closed in onDestroy; every query in this class depends on
        // it being open.
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();

        boolean openPad = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// A missing "entryId" becomes -1, so no entry is preselected.
        	mCurrentEntryRowId = extras.getLong("entryId", -1);
            mLocalJournalId = extras.getLong("journalId");
            boolean closePane = extras.getBoolean("closePane", false);
            // Set when the activity is opened to start a new entry; an analytics event is
            // recorded, and in single-pane mode a blank pad is opened further down.
            openPad = extras.getBoolean("openNewEntry", false);
            if (openPad) {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("type", "Reminder");
                    getApp().trackMixpanelEvent("Push Notification Pressed", properties);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without intent extras, the ids written by onSaveInstanceState are restored instead.
            if (savedInstanceState != null) {
            	mCurrentEntryRowId = savedInstanceState.getLong("entryId", -1);
            	mLocalJournalId = (Long)savedInstanceState.getSerializable("journalId");
            }
        }
        
        // A null or empty cursor falls to the else branch at the end, which returns to the journal
        // list with an error toast.
        Cursor journalCursor = mDbHelper.fetchJournal(mLocalJournalId);
        // The activity manages the cursor's lifecycle, so it is not closed by hand here.
        startManagingCursor(journalCursor);
        if (journalCursor != null && journalCursor.moveToFirst()) {
            mRemoteJournalId = journalCursor.getLong(journalCursor
                        .getColumnIndexOrThrow("remoteId"));
            // Set classroom flags if necessary
            mIsMaster = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("is_master")) != 0;
            mIsSlave = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("is_slave")) != 0;
            long locked = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("locked"));
            // A locked journal may not be browsed: the journal list is brought forward (CLEAR_TOP
            // with SINGLE_TOP reuses an existing instance), this activity finishes, and the return
            // skips all layout setup.
            if (locked > 0) {
                Intent intent = new Intent(EntriesActivity.this, JournalListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("toast_message", "That journal must be unlocked first");
                startActivity(intent);
                finish();
                return;
            }

            mJournalName = journalCursor.getString(journalCursor
                    .getColumnIndexOrThrow("name"));
            setTitle(mJournalName);



            // Makes the first display of the editor start scrolled to the top.
            mScrollToTop = true;

            EntryEdit detailsFrag = (EntryEdit) getSupportFragmentManager()
                    .findFragmentById(R.id.details_frag);
            EntryListActivity listFrag = (EntryListActivity) getSupportFragmentManager()
                    .findFragmentById(R.id.list_frag);

            View detailsFrame = findViewById(R.id.details_frag);
            mDualPane = listFrag != null && detailsFrame != null;

            // Only one fragment adds its menu items: the list in single-pane mode and the editor
            // in dual-pane mode, so items are never duplicated.
            if (listFrag != null) {
                listFrag.setHasOptionsMenu(!mDualPane);
            }
            if (detailsFrag != null) {
                detailsFrag.setHasOptionsMenu(mDualPane);
            }

            // In dual-pane mode the editor is always replaced, even with entryId -1, which shows
            // an empty pad.
            if (mDualPane) {
                // Make new fragment to show this selection.
                EntryEdit newDetails = new EntryEdit();

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.

                Bundle args = new Bundle();
                args.putLong("entryId", mCurrentEntryRowId);
                args.putLong("journalId", mLocalJournalId);
                newDetails.setArguments(args);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.details_frag, newDetails, TAB_PAD_TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            } else {
                mDualPane = false;
                // In single-pane mode a preselected entry is opened full screen in PadActivity on
                // top of this list.
                if (mCurrentEntryRowId != -1) {
                    Intent intent = new Intent(EntriesActivity.this ,
                            PadActivity.class);
                    intent.putExtra("entryId", mCurrentEntryRowId);
                    intent.putExtra("journalId",
                            mLocalJournalId);
                    startActivity(intent);
                }
                if (openPad) {
                    Intent intent = new Intent(EntriesActivity.this ,
                            PadActivity.class);
                    intent.putExtra("journalId",
                            mLocalJournalId);
                    startActivity(intent);
                }
            }
            // Returning here keeps the success path away from the redirect in the else branch.
            return;
        } else {
            Intent intent = new Intent(EntriesActivity.this, JournalListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("toast_message", "Unable to open that journal");
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only large-screen layouts switch between single and dual pane, so smaller screens ignore
        // orientation changes.
        boolean isLargeScreen = getResources().getBoolean(R.bool.isLargeScreen);

        if (isLargeScreen) {
            if (newConfig.orientation != mLastOrientation) {
                mLastOrientation = newConfig.orientation;

                // Turning a large screen to portrait with an entry open hands that entry to
                // PadActivity and finishes this screen; any other change, such as turning to
                // landscape, recreates the activity so the matching layout is inflated.
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                        && mCurrentEntryRowId != -1) {
                    Intent intent = new Intent(EntriesActivity.this ,
                            PadActivity.class);
                    intent.putExtra("entryId", mCurrentEntryRowId);
                    intent.putExtra("journalId",
                            mLocalJournalId);
                    startActivity(intent);
                    finish();
                } else {
                    recreate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The sync dialog flag is cleared before leaving, in the same way as the home button does.
        getApp().setShowSyncDialog(false);
        super.onBackPressed();
    }

    @Override
    public void onTaskComplete(Boolean result) {
        // Only a successful sync updates the last sync time, but the local state is checked again
        // in both cases, since a partial sync may still have changed rows.
        if (result) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
        updateLocalValues();
    }

    @Override
    public void onTaskPreExecute() {
        // Nothing yet
    }
    
    @Override
    public void onEntrySelected(long rowId) {
        // There are three outcomes: an existing row sets the lock and encryption flags; rowId -1
        // shows an empty pad titled "Entry"; any other missing row makes the method return without
        // doing anything.
        Cursor entry = mDbHelper.fetchEntry(rowId);
        boolean locked = false;
        boolean encrypted = false;
        String entryTitle = "";
        if (entry.moveToFirst()) {
            locked = entry.getInt(entry.getColumnIndex("locked")) > 0;
            encrypted = entry.getLong(entry.getColumnIndexOrThrow("encrypted")) > 0;
            entryTitle = entry.getString(entry.getColumnIndexOrThrow("title"));
        } else if (rowId == -1) {
            // No entry selected: show an empty pad
            entryTitle = "Entry";
        } else {
            entry.close();
            return;
        }
        if (entry != null && !entry.isClosed()) {
            entry.close();
        }

        // Single pane: the choice always leads to another activity and this screen stays
        // unchanged.
        if (!mDualPane) {
			if (locked) {
                // Encrypted entries can only be unlocked while online
                if (encrypted) {
                    mUnlockId = rowId;
                    mUnlockName = entryTitle;
                    startUnlockCheck();
                } else {
                    // setShouldSync(false) comes before every launch of another screen in this
                    // class.
                    getApp().setShouldSync(false);
                    Intent i = new Intent(this, EntryUnlock.class);
                    i.putExtra("entryId", rowId);
                    i.putExtra("journalId",
                            mLocalJournalId);
                    startActivityForResult(i, ACTIVITY_UNLOCK);
                }
            } else {
                getApp().setShouldSync(false);
                Intent i = new Intent(this, PadActivity.class);
                i.putExtra("entryId", rowId);
                i.putExtra("journalId",
                        mLocalJournalId);
                startActivity(i);
            }
            return;
        }

        // Dual pane: the open editor's content is saved before it is replaced, and the list is
        // refilled so it shows that save.
        EntryEdit entryEdit = (EntryEdit) getSupportFragmentManager().findFragmentById(R.id.details_frag);
        EntryListActivity listFragment = (EntryListActivity)
                getSupportFragmentManager().findFragmentById(R.id.list_frag);
        if (entryEdit != null) {
            entryEdit.saveState(false);
        }
        if (listFragment != null) {
            listFragment.fillData();
        }

        // Locked entries follow the same unlock route as in single pane, and the editor keeps
        // showing the previous entry until the ACTIVITY_UNLOCK result selects the entry again.
        if (locked) {
            if (encrypted) {
                mUnlockId = rowId;
                mUnlockName = entryTitle;
                startUnlockCheck();
            } else {
                getApp().setShouldSync(false);
                Intent i = new Intent(this, EntryUnlock.class);
                i.putExtra("entryId", rowId);
                i.putExtra("journalId", mLocalJournalId);
                startActivityForResult(i, ACTIVITY_UNLOCK);
            }
        } else {
            // mCurrentEntryRowId changes only when the editor is really swapped, so a refused or
            // pending unlock leaves it pointing at the entry still on screen.
            mCurrentEntryRowId = rowId;
            EntryEdit details = new EntryEdit();
            Bundle args = new Bundle();
            args.putLong("entryId", rowId);
            args.putLong("journalId", mLocalJournalId);
            details.setArguments(args);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.details_frag, details, TAB_PAD_TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    /**
     * Runs after each sync completes, so that rows changed on the server are reflected and this
     * screen never keeps showing a journal or entry that has become deleted or locked.
     */
    private void updateLocalValues() {
        if (mDbHelper != null && mDbHelper.isOpen()) {
            // An id of 0 or less, such as when no journal id arrived, skips the journal check.
            if (mLocalJournalId > 0) {
                Cursor journal = mDbHelper.fetchJournal(mLocalJournalId);
                boolean locked = false;
                // Deleted starts as true, so a journal row that has disappeared is treated as
                // deleted and triggers the redirect.
                boolean deleted = true;
                if (journal.moveToFirst()) {
                    mLocalJournalId = journal.getLong(journal
                            .getColumnIndexOrThrow("_id"));
                    locked = journal.getLong(journal.getColumnIndexOrThrow("locked")) > 0;
                    String status = journal.getString(journal.getColumnIndexOrThrow("status"));
                    // A status of "DEL" marks the row as deleted.
                    deleted = status.equals("DEL");
                }
                journal.close();
                if (deleted || locked) {
                    getApp().setShouldSync(false);
                    Intent gotoJournals = new Intent(this, JournalListActivity.class);
                    gotoJournals.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(gotoJournals);
                    finish();
                }
            }

            // The list is refilled so new or changed entries from the sync appear.
            EntryListActivity fragment = (EntryListActivity) getSupportFragmentManager().findFragmentById(R.id.list_frag);

            if (fragment != null) {
                fragment.fillData();
            }

            // In dual-pane mode the open entry is checked in the same way. For example, if entry
            // 42 was locked elsewhere during the sync, locked becomes true, the id is reset to -1
            // and onEntrySelected(-1) swaps in an empty pad.
            if (mDualPane) {
                boolean locked = false;
                boolean deleted = true;

                // Only a real row id (greater than 0) is checked; -1 already means the pad is
                // empty.
                if (mCurrentEntryRowId > 0) {
                    Cursor entry = mDbHelper.fetchEntry(mCurrentEntryRowId);
                    if (entry.moveToFirst()) {
                        mCurrentEntryRowId = entry.getLong(entry
                                .getColumnIndexOrThrow("_id"));
                        locked = entry.getLong(entry.getColumnIndexOrThrow("locked")) > 0;
                        String status = entry.getString(entry.getColumnIndexOrThrow("status"));
                        deleted = status.equals("DEL");
                    }
                    entry.close();

                    if (deleted || locked) {
                        mCurrentEntryRowId = -1;
                        onEntrySelected(-1);
                    }
                }
            }
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
		// Home returns to the journal list, reusing an existing instance instead of stacking a new
		// one.
		case android.R.id.home:
            getApp().setShowSyncDialog(false);
            Intent gotoJournals = new Intent(this, JournalListActivity.class);
            gotoJournals.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            gotoJournals.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(gotoJournals);
			return true;
		case R.id.help:
            getApp().setShouldSync(false);
			i = new Intent(this, HelpActivity.class);
			// Help and Settings receive the referrer class name and the current ids.
			i.putExtra("referrer", this.getLocalClassName());
            i.putExtra("entryId", mCurrentEntryRowId);
			i.putExtra("journalId", mLocalJournalId);
			startActivity(i);
			return true;
		// Locking needs some text: an entry with both title and body empty shows a toast and does
		// nothing else. If no entry row exists yet (id -1), the editor saves its state before
		// EntryLock starts, and EntryLock receives the title typed so far.
		case R.id.lock_entry:
            EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                    .findFragmentByTag(TAB_PAD_TAG);
            String title = entry.getTitleText();
            if (entry.getBodyText().length() == 0 && title.length() == 0) {
                Toast.makeText(EntriesActivity.this, com.talteria.android.R.string.enter_some_text, Toast.LENGTH_LONG).show();
                return true;
            } else {
                // Save off the current entry if there is one
                if (entry.mRowId == -1) {
                    entry.saveState(false);
                }
                mCurrentEntryRowId = entry.mRowId;
            }
            getApp().setShouldSync(false);
            i = new Intent(this, EntryLock.class);
            i.putExtra("entryId", mCurrentEntryRowId);
            i.putExtra("journalId", mLocalJournalId);
            i.putExtra("title", title);
            startActivityForResult(i, ACTIVITY_LOCK);
            return true;
		case R.id.settings:
            getApp().setShouldSync(false);
			i = new Intent(this, SettingsListActivity.class);
			i.putExtra("referrer", this.getLocalClassName());
            i.putExtra("entryId", mCurrentEntryRowId);
			i.putExtra("journalId", mLocalJournalId);
			startActivity(i);
			return true;
		// The photo source dialog is built once by onCreateDialog and shown again from then on.
		case R.id.insert_photo:
            getApp().setShowSyncDialog(false);
            showDialog(DIALOG_CHOOSE_PHOTO);
			return true;
		default:
			// Returning false lets the fragments handle their own menu items.
			return false;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled here; cancelled results go to the superclass, which
        // hands the fragments theirs.
        if (resultCode == RESULT_OK) {	
            // If the entry that was just locked is the one shown in the pad, the pad is reset to a
            // new entry so the locked content is no longer visible.
            if (requestCode == ACTIVITY_LOCK) {
                long rowId = intent.getExtras().getLong("entryId");
                if (rowId == getCurrentEntryRowId()) {
                    // Current entry was just locked so clear the pad
                    clearEntry();
                }
		    } else if (requestCode == ACTIVITY_UNLOCK) {
                EntryListActivity listFragment = (EntryListActivity)
                        getSupportFragmentManager().findFragmentById(R.id.list_frag);
                listFragment.fillData();
                long rowId = intent.getExtras().getLong("entryId");
                setCurrentEntryRowId(rowId);
                setScrollToTop();
                onEntrySelected(rowId);
            } else if (requestCode == ACTIVITY_VIEW_PHOTO) {
			    if (intent != null) {
			    	Bundle extras = intent.getExtras();
			    	if (extras != null) {
			    		long photoId = extras.getLong("photoId");
                        EntryEdit padFragment = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
                        padFragment.removePhoto(photoId);
                        SyncWorker.enqueue(getApp(), false);
			    	}
			    }
		    } else if (requestCode == ACTIVITY_SELECT_IMAGE) {
                // The image picked in the gallery is handed to the editor by its content Uri.
                Uri imageUri = intent.getData();
                EntryEdit padFragment = (EntryEdit) getSupportFragmentManager()
                        .findFragmentByTag(TAB_PAD_TAG);
                padFragment.savePhoto(imageUri);
            } else if (requestCode == ACTIVITY_TAKE_IMAGE) {
                // The photo the camera wrote goes to the editor; a file without a name is an error
                File photoFile = new File(mCurrentPhotoPath);
                if (photoFile.getName() == null) {
                    Toast.makeText(this, com.talteria.android.R.string.camera_image_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    ((EntryEdit) getSupportFragmentManager().findFragmentByTag(TAB_PAD_TAG))
                            .savePhoto(Uri.fromFile(photoFile));
                }
		    } else {
			    // Any request code not handled above goes to the superclass.
			    super.onActivityResult(requestCode, resultCode, intent);
			}
	    } else {
	        super.onActivityResult(requestCode, resultCode, intent);
	    }
	}

	private void createEntry() {
        clearEntry();
	}
	
	/**
	 * Resets the editor fragment to a new, empty entry and asks for a scroll to the top.
	 */
	protected void clearEntry() {
        EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                .findFragmentByTag(TAB_PAD_TAG);
        // Emptied first, so that createEntry's save does not write a locked entry back unlocked.
        entry.getTitle().setText("");
        entry.getBody().setHtml("");
        entry.createEntry();
        setScrollToTop();
	}
	
	/**
	 * With showDialog, each id's dialog is built once and then reused, so every click handler
	 * looks up the fragment when clicked instead of holding a reference that may be stale.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alert;
		
		switch(id) {
		// Continue simply closes the dialog; Cancel makes the title and body non-focusable and
		// hides the soft keyboard, which leaves the entry on screen but not editable.
		case DIALOG_WARN_FORMATTING:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.editing_entry_will_cause_rich_text_loss)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.continue_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(com.talteria.android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						EditText title = entry.getTitle();
	            		RichEditor body = entry.getBody();
						title.setFocusable(false);
						body.setFocusable(false);
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
			return alert.create();
		// Informational: OK blocks editing in the same way as cancelling the formatting warning.
		case DIALOG_SHARED_ENTRY:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.shared_entry_message)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						EditText title = entry.getTitle();
	            		RichEditor body = entry.getBody();
						title.setFocusable(false);
						body.setFocusable(false);
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
			return alert.create();
		case DIALOG_SUBMITTED_ENTRY:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.submitted_entry_message)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						EditText title = entry.getTitle();
	            		RichEditor body = entry.getBody();
						title.setFocusable(false);
						body.setFocusable(false);
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
			return alert.create();
		// Edit clears the stored append index for the current entry and sets the editor's index to
		// 0; Cancel makes the entry read-only, like the other dialogs do.
		case DIALOG_RECEIVED_ENTRY:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.received_entry_message)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						mDbHelper.clearAppendIndex(mCurrentEntryRowId);
						entry.setAppendIndex(0);
						dialog.dismiss();
					}
				})
				.setNegativeButton(com.talteria.android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						EditText title = entry.getTitle();
	            		RichEditor body = entry.getBody();
						title.setFocusable(false);
						body.setFocusable(false);
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
			return alert.create();
		case DIALOG_OFFLINE_GET_MORE_ENTRIES_ID:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.connect_to_get_more_entries)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			return alert.create();
		// The id to delete comes from the list fragment's getDialogEntryId. If it is the entry
		// being shown, the current id is reset to -1 first; then the row is deleted, the journal's
		// last-updated value is touched, the list is refilled and a sync is queued.
		case DIALOG_DELETE_ENTRY_ID:
			alert = new AlertDialog.Builder(this);
			
			alert.setMessage(com.talteria.android.R.string.delete_entry_warning)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        EntryListActivity fragment = (EntryListActivity)
                                getSupportFragmentManager().findFragmentByTag(TAB_ENTRIES_TAG);
						if (getCurrentEntryRowId() == fragment.getDialogEntryId()) {
							setCurrentEntryRowId(-1);
						}
                        getApp().trackMixpanelEvent("Delete Entry");
						mDbHelper.deleteEntry(fragment.getDialogEntryId());
						mDbHelper.updateJournalLastUpdated(mLocalJournalId);
						fragment.fillData();
						SyncWorker.enqueue(getApp(), false);
					}
				})
				.setNegativeButton(com.talteria.android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			 return alert.create();
		// Remove deletes the photo chosen in the editor and queues a sync; Cancel only clears that
		// photo's highlight.
		case DIALOG_DELETE_PHOTO_ID:
			alert = new AlertDialog.Builder(this);
			alert.setTitle(com.talteria.android.R.string.photo_remove_dialog_title);
			alert.setMessage(com.talteria.android.R.string.remove_photo_warning)
				.setCancelable(false)
				.setPositiveButton(com.talteria.android.R.string.remove, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        EntryEdit padFragment = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
						padFragment.removePhoto(padFragment.getDialogPhotoId());
						SyncWorker.enqueue(getApp(), false);
					}
				})
				.setNegativeButton(com.talteria.android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                                .findFragmentByTag(TAB_PAD_TAG);
                        entry.removePhotoHighlight(entry.getDialogPhotoId());
						dialog.cancel();
					}
				});
			 return alert.create();
		case DIALOG_CHOOSE_PHOTO:
			mPhotoSourceDialog = new Dialog(this);
			mPhotoSourceDialog.setContentView(com.talteria.android.R.layout.photo_source_dialog);
			mPhotoSourceDialog.setTitle("Select photo from:");
			Button galleryBtn = (Button)mPhotoSourceDialog.findViewById(com.talteria.android.R.id.gallery);
			Button cameraBtn = (Button)mPhotoSourceDialog.findViewById(com.talteria.android.R.id.camera_src_btn);
			galleryBtn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
                    EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                            .findFragmentByTag(TAB_PAD_TAG);
                    entry.saveState(false);
			    	mUseShortTimeout = false;
					Intent intent = new Intent();
			    	intent.setType("image/*");
			        intent.setAction(Intent.ACTION_GET_CONTENT);
			        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
			                ACTIVITY_SELECT_IMAGE);
			        mPhotoSourceDialog.dismiss();
			    }
			});
			cameraBtn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
                    EntryEdit entry = (EntryEdit) getSupportFragmentManager()
                            .findFragmentByTag(TAB_PAD_TAG);
                    entry.saveState(false);
			    	mUseShortTimeout = false;
			    	if (Utils.isSdWritable()) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						try {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                    EntriesActivity.this, "com.talteria.android.fileprovider", createImageFile()));
							cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							startActivityForResult(cameraIntent, ACTIVITY_TAKE_IMAGE);
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(EntriesActivity.this, com.talteria.android.R.string.storage_required,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(EntriesActivity.this, com.talteria.android.R.string.storage_required,
								Toast.LENGTH_LONG).show();
					}
			    	mPhotoSourceDialog.dismiss();
			    }
			});
			return mPhotoSourceDialog;
		default:
			return null;
		}
	}

	/**
	 * The name prefix is "JPEG_" plus a seconds-resolution timestamp; createTempFile adds unique
	 * characters before ".jpg", so two photos taken in the same second still get distinct files.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File image = null;
	    
	    // The image directory is created if it is missing, before the file is created inside it.
	    File dir=new File(Utils.getImagePath(getApplicationContext()));
		
		if(!dir.exists()) {
			dir.mkdirs();
		}

        image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                dir /* directory */
                );

	    // Remember the path of the photo being taken
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	protected long getLocalJournalId() {
		return mLocalJournalId;
	}
	
	protected void setLocalJournalId(long journalId) {
		mLocalJournalId = journalId;
	}
	
	protected long getRemoteJournalId() {
		return mRemoteJournalId;
	}
	
	protected boolean getIsMaster() {
		return mIsMaster;
	}
	
	protected boolean getIsSlave() {
		return mIsSlave;
	}
	
	/**
	 * A journal counts as classroom when either flag is set.
	 */
	protected boolean getIsClassroom() {
		return mIsMaster || mIsSlave;
	}
	
	protected TalteriaDbAdapter getDbHelper() {
		return mDbHelper;
	}
	
	/**
	 * Returns -1 when no entry is selected.
	 */
	protected long getCurrentEntryRowId() {
		return mCurrentEntryRowId;
	}
	
	protected void setCurrentEntryRowId(long currentEntryRowId) {
		mCurrentEntryRowId = currentEntryRowId;
	}
	
	protected String getJournalName() {
		return mJournalName;
	}
	
	/**
	 * Set by onCreate, clearEntry and the unlock result; isScrollToTop reports it, and
	 * clearScrollToTop resets it.
	 */
	protected void setScrollToTop() {
		mScrollToTop = true;
	}
	
	protected void clearScrollToTop() {
		mScrollToTop = false;
	}
	
	protected boolean isScrollToTop() {
		return mScrollToTop;
	}

    @Override
    public TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }
    
    /**
     * Writes the same keys that onCreate reads back when the intent has no extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("entryId", mCurrentEntryRowId);
        outState.putLong("journalId", mLocalJournalId);
    }
    
    /**
     * The app object keeps the last entry and journal ids each time this screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
    	super.onPause();
        getApp().setLastEntryId(mCurrentEntryRowId);
        getApp().setLastJournalId(mLocalJournalId);
    }
    
	/**
	 * Receives a new intent when an existing instance is reused (for example through SINGLE_TOP).
	 * The ids come from the new extras, and a missing journalId becomes 0, after which the pane
	 * mode is worked out again.
	 */
	@Override
    public void onNewIntent(Intent intent) {
    	setIntent(intent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mCurrentEntryRowId = extras.getLong("entryId", -1);
            mLocalJournalId = extras.getLong("journalId");
        }
        
        EntryEdit detailsFrag = (EntryEdit) getSupportFragmentManager().findFragmentById(R.id.details_frag);
        EntryListActivity listFrag = (EntryListActivity) getSupportFragmentManager().findFragmentById(R.id.list_frag);
		View detailsFrame = findViewById(R.id.details_frag);
        mDualPane = listFrag != null && detailsFrame != null;

    	if (mDualPane) 
        {
        	// Unlike onCreate, dual pane swaps the editor only when an entry is given;
        	// commitAllowingStateLoss is used because a new intent can arrive after the state has
        	// been saved.
        	if (mCurrentEntryRowId != -1) 
            {
               // Make new fragment to show this selection.
               EntryEdit newDetails = new EntryEdit();

               // Execute a transaction, replacing any existing fragment
               // with this one inside the frame.

               Bundle args = new Bundle();
               args.putLong("entryId", mCurrentEntryRowId);
               args.putLong("journalId", mLocalJournalId);
               newDetails.setArguments(args);

               FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
               ft.replace(R.id.details_frag, newDetails, TAB_PAD_TAG);
               ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
               ft.commitAllowingStateLoss();
        	}
        } else {
            // Single pane opens the given entry in PadActivity, as onCreate does.
            mDualPane = false;
        	if (mCurrentEntryRowId != -1) {
                Intent padIntent = new Intent(EntriesActivity.this , PadActivity.class);
                padIntent.putExtra("entryId", mCurrentEntryRowId);
                padIntent.putExtra("journalId", mLocalJournalId);
                startActivity(padIntent);
            }
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        // This activity implements the completion callbacks, so a sync started here reports back
        // through onTaskComplete.
        Utils.autoSyncOnResume(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter that was opened in onCreate.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Returns early if a check is already running. The online test runs through
     * BackgroundExecutor; a true result opens EntryUnlock for mUnlockId for a result, while false
     * or an error shows the offline toast, and both paths clear the running flag.
     */
    private void startUnlockCheck() {
        if (isUnlockCheckRunning) {
            return;
        }
        isUnlockCheckRunning = true;
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(Utils.isOnline(this)),
            new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean shouldUnlock) {
                isUnlockCheckRunning = false;
                if (shouldUnlock) {
                    getApp().setShouldSync(false);
                    Intent intent = new Intent(EntriesActivity.this, EntryUnlock.class);
                    intent.putExtra("entryId", mUnlockId);
                    intent.putExtra("journalId", mLocalJournalId);
                    startActivityForResult(intent, ACTIVITY_UNLOCK);
                } else {
                    Toast.makeText(EntriesActivity.this, R.string.entry_encryption_unlock_offline,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                isUnlockCheckRunning = false;
                Toast.makeText(EntriesActivity.this, R.string.entry_encryption_unlock_offline,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

}
