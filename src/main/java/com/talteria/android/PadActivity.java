/*
 * Hosts the EntryEdit fragment for one journal entry and shows the journal's name as the title.
 * Entry and journal ids come from intent extras, or from saved state when there are none, and are
 * passed to the fragment as its arguments. On large screens, turning to landscape hands off to
 * EntriesActivity. Menu actions either call the fragment or navigate away. Each resume may start a
 * sync whose completion (onTaskComplete) records the sync time and re-reads the journal and entry,
 * leaving the screen if either is deleted or locked.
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
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import jp.wasabeef.richeditor.RichEditor;

public class PadActivity extends LockingFragmentActivity implements AsyncTaskCompleteListener<Boolean> {
    /**
     * Request codes. Only ACTIVITY_VIEW_PHOTO is matched in onActivityResult.
     */
    protected static final int ACTIVITY_SHARE = 5;
    protected static final int ACTIVITY_VIEW_PHOTO = 2;
 
    /**
     * -1 when the id is missing from extras or saved state.
     */
    private long mCurrentEntryRowId;
    /**
     * 0 when the intent extras lack "journalId", because getLong defaults to 0.
     */
    private long mLocalJournalId;
    /**
     * Last seen orientation, compared in onConfigurationChanged to detect a real rotation.
     */
    private int mLastOrientation;

    // Load the journal title, so we can show it in action bar while user
    // types their first title
    private void setJournalTitle() {
        // Ids of 0 or below skip the lookup. The finally block closes the cursor and database even
        // if the query throws.
        if (mLocalJournalId > 0) {
            TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(getApplicationContext());
            Cursor dbCursor = null;
            try {
                db.open();
                dbCursor = db.fetchJournal(mLocalJournalId);
                if (dbCursor != null && dbCursor.moveToFirst()) {
                    String name = dbCursor.getString(
                        dbCursor.getColumnIndexOrThrow("name"));
                    // A null or empty name leaves the existing title.
                    if (name != null && name.length() > 0) {
                        setTitle(name);
                    }
                }
            } finally {
                if (dbCursor != null) {
                    dbCursor.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pad);

        mLastOrientation = getResources().getConfiguration().orientation;

        EntryEdit details = new EntryEdit();
        Bundle extras = getIntent().getExtras();
        // Extras take precedence over saved state. With neither, both ids stay 0 and the fragment
        // gets no arguments.
        if (extras != null) {
            details.setArguments(extras);
            mCurrentEntryRowId = extras.getLong("entryId", -1);
            mLocalJournalId = extras.getLong("journalId");
        } else if (savedInstanceState != null) {
            details.setArguments(savedInstanceState);
            mCurrentEntryRowId = savedInstanceState.getLong("entryId", -1);
            mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
        }

        setJournalTitle();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.details_frag, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only on large screens when the orientation actually changes. mLastOrientation is
        // updated first, so repeated events with the same orientation are ignored. Turning to
        // portrait is only recorded.
        if (getResources().getBoolean(R.bool.isLargeScreen) &&
            newConfig.orientation != mLastOrientation) {
            mLastOrientation = newConfig.orientation;
            // switch to Activity mode
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Intent i = new Intent(this, EntriesActivity.class);
                i.putExtra("journalId", mLocalJournalId);
                i.putExtra("entryId", mCurrentEntryRowId);
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int id = item.getItemId();
        // Looked up on every call. The fragment menu items dereference it without a null check.
        EntryEdit details = (EntryEdit)getSupportFragmentManager()
            .findFragmentById(R.id.details_frag);
        if (id == android.R.id.home) {
            // The app's sync flag is cleared before each navigation in this method.
            getApp().setShouldSync(false);
            i = new Intent(this, EntriesActivity.class);
            i.putExtra("journalId", mLocalJournalId);
            // CLEAR_TOP with SINGLE_TOP reuses an existing EntriesActivity instead of stacking a
            // new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return true;
        } else if (id == R.id.new_entry) {
            details.createEntry();
            return true;
        } else if (id == R.id.share_entry) {
            details.showShareDialog();
            return true;
        } else if (id == R.id.entry_tags) {
            details.showTags();
            return true;
        } else if (id == R.id.help) {
            getApp().setShouldSync(false);
            i = new Intent(this, HelpActivity.class);
            // getLocalClassName gives the name relative to the package, here "PadActivity".
            i.putExtra("referrer", getLocalClassName());
            i.putExtra("entryId", mCurrentEntryRowId);
            i.putExtra("journalId", mLocalJournalId);
            startActivity(i);
            return true;
        } else if (id == R.id.settings) {
            getApp().setShouldSync(false);
            i = new Intent(this, SettingsListActivity.class);
            i.putExtra("referrer", getLocalClassName());
            i.putExtra("entryId", mCurrentEntryRowId);
            i.putExtra("journalId", mLocalJournalId);
            startActivity(i);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The photo viewer, started by the editor, returns the photo the user chose to remove.
        if (requestCode == ACTIVITY_VIEW_PHOTO && resultCode == RESULT_OK && intent != null) {
            EntryEdit details = (EntryEdit) getSupportFragmentManager().findFragmentById(R.id.details_frag);
            // photoId defaults to -1 when the extra is missing. A sync is queued after the
            // fragment removes the photo.
            details.removePhoto(intent.getLongExtra("photoId", -1));
            SyncWorker.enqueue(getApp(), false);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // auto-sync on resume, if we haven't recently synced
        Utils.autoSyncOnResume(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save journal and entry ID settings
        outState.putLong("entryId", mCurrentEntryRowId);
        outState.putLong("journalId", mLocalJournalId);
    }

    @Override
    public void onTaskPreExecute() {

    }

    @Override
    public void onTaskComplete(Boolean result) {
        // Only a successful sync updates the last sync time, but the local values are re-checked
        // either way.
        if (result) {
            // Update last sync time if successful
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
        updateLocalValues();
    }

    /**
     * Opens the database and checks the journal, then the entry. A missing row counts as deleted.
     * Otherwise the row is locked when its locked column is above 0 and deleted when its status is
     * "DEL". For example, a journal row with locked=1 and status "ACT" is locked, so the user is
     * sent to JournalListActivity.
     */
    private void updateLocalValues() {
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(getApplicationContext());
        db.open();
        if (mLocalJournalId > 0) {
            boolean deleted = true;
            boolean locked = false;

            Cursor c = db.fetchJournal(mLocalJournalId);
            // deleted starts true and is only overwritten from the row's status when the row
            // exists.
            if (c.moveToFirst()) {
                deleted = false;
                mLocalJournalId = c.getLong(c.getColumnIndexOrThrow("_id"));
                locked = c.getLong(c.getColumnIndexOrThrow("locked")) > 0;
                deleted = c.getString(c.getColumnIndexOrThrow("status")).equals("DEL");
            }
            c.close();

            if (deleted || locked) {
                getApp().setShouldSync(false);
                Intent i = new Intent(this, JournalListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                // Closed early because finish is called; the entry check below is skipped, so
                // only this one screen is started.
                db.close();
                finish();
                return;
            }
        }

        if (mCurrentEntryRowId > 0) {
            boolean deleted = true;
            boolean locked = false;

            Cursor c = db.fetchEntry(mCurrentEntryRowId);
            if (c.moveToFirst()) {
                deleted = false;
                mCurrentEntryRowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                locked = c.getLong(c.getColumnIndexOrThrow("locked")) > 0;
                deleted = c.getString(c.getColumnIndexOrThrow("status")).equals("DEL");
            }
            c.close();

            // A deleted or locked entry sends the user back to this journal's entry list.
            if (deleted || locked) {
                getApp().setShouldSync(false);
                Intent i = new Intent(this, EntriesActivity.class);
                i.putExtra("journalId", mLocalJournalId);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                db.close();
                finish();
            }
        }

        // Guarded because a branch above may already have closed the database.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Builds the three managed notices. Their dismiss buttons make the title and body unfocusable
     * and hide the keyboard, leaving the entry read-only on screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
        // The received, submitted and shared entry notices, under the dialog ids EntryEdit shows
        // them with.
        case EntriesActivity.DIALOG_RECEIVED_ENTRY:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.received_entry_message)
            .setCancelable(false)
            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EntryEdit details = (EntryEdit)getSupportFragmentManager()
                        .findFragmentById(R.id.details_frag);
                    // Edit keeps the fields editable and calls setAppendIndex(0) on the fragment
                    // before dismissing.
                    details.setAppendIndex(0);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EntryEdit details = (EntryEdit)getSupportFragmentManager()
                        .findFragmentById(R.id.details_frag);
                    EditText title = details.getTitle();
                    RichEditor body = details.getBody();
                    title.setFocusable(false);
                    body.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden using the title's window token, which is shared by
                    // the window holding both fields.
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        case EntriesActivity.DIALOG_SUBMITTED_ENTRY:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.submitted_entry_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EntryEdit details = (EntryEdit)getSupportFragmentManager()
                        .findFragmentById(R.id.details_frag);
                    EditText title = details.getTitle();
                    RichEditor body = details.getBody();
                    title.setFocusable(false);
                    body.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        case EntriesActivity.DIALOG_SHARED_ENTRY:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.shared_entry_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EntryEdit details = (EntryEdit)getSupportFragmentManager()
                        .findFragmentById(R.id.details_frag);
                    EditText title = details.getTitle();
                    RichEditor body = details.getBody();
                    title.setFocusable(false);
                    body.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

}
