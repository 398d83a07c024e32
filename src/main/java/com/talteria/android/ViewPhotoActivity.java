/*
 * Shows one journal photo and offers help, settings, removal and up navigation. onCreate reads the
 * photo, journal and entry ids from intent extras or saved state, shows a loading dialog and
 * starts a background load. The load reads the photo row's largeUrl, downloads allowed remote URLs
 * and stores the file name back in the row, and Glide shows the resolved local file. Each resume
 * starts an auto sync with this activity as listener; when it completes, updateLocalValues leaves
 * the screen if the journal, entry or photo is gone or locked. Confirming removal ends the
 * activity with RESULT_OK and the photo id.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.talteria.android.concurrent.BackgroundExecutor;

import java.io.File;

public class ViewPhotoActivity extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
    /**
     * Passed to Utils.getReferringContext to choose the activity that up navigation and a missing
     * photo return to.
     */
    private String mReferrer;
    /**
     * Photo row id; null when there are neither extras nor saved state.
     */
    private Long mRowId;
    /**
     * The id of this photo's journal.
     */
    private Long mJournalId;
    /**
     * The id of the entry that this photo belongs to.
     */
    private Long mEntryId;
    private ImageView mPhotoImage;
    /**
     * Assigned and opened inside the background load, which also closes it.
     */
    private TalteriaDbAdapter mDbHelper;
    /**
     * Shown in onCreate and dismissed by either load callback or by onDestroy.
     */
    ProgressDialog mProgressDialog;

    @Override
    public void onTaskPreExecute() {
    }

    @Override
    public void onTaskComplete(Boolean result) {
        // The sync time is recorded only on a true result, but the local checks run either way.
        if (result) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
        updateLocalValues();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_photo);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        this.setTitle(R.string.photo_options);
        //Check for new page params
        Bundle extras = getIntent().getExtras();
        // Extras win over saved state; Bundle.getLong gives 0 for a missing key, and
        // updateLocalValues skips any id of 0 or less.
        if (extras != null) {
            mReferrer = extras.getString("referrer");
            mRowId = extras.getLong("photoId");
            mJournalId = extras.getLong("journalId");
            mEntryId = extras.getLong("entryId");
        } else {
            if (savedInstanceState != null) {
                //Activity is being restored from old state.
                mReferrer = savedInstanceState.getString("referrer");
                // Read back under the same keys onSaveInstanceState writes.
                mRowId = (Long) savedInstanceState.getSerializable("photoId");
                mJournalId = (Long) savedInstanceState.getSerializable("journalId");
                mEntryId = savedInstanceState.getLong("entryId");
            } else {
                mRowId = null;
            }
        }
        //Layout Bindings
        mPhotoImage = (ImageView) this.findViewById(R.id.photo_image);
        // Non-cancelable spinner that stays up until the load reports success or error.
        mProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
        startLoadPhoto();
    }

    /**
     * This method is called once, the first time the options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_photo_options_menu, menu);
        return true;
    }

    /**
     * This method is called once each time something in the options menu is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice first turns sync off; only the remove dialog's cancel turns it back
        // on.
        getApp().setShouldSync(false);
        switch (item.getItemId()) {
            case R.id.help:
                Intent mHelpIntent = new Intent(this, HelpActivity.class);
                mHelpIntent.putExtra("referrer", this.getLocalClassName());
                mHelpIntent.putExtra("photoId", mRowId);
                mHelpIntent.putExtra("entryId", mEntryId);
                mHelpIntent.putExtra("journalId", mJournalId);
                startActivity(mHelpIntent);
                return true;
            case R.id.remove_photo:
                // Opens the removal confirmation built in onCreateDialog case 8.
                showDialog(8);
                return(super.onOptionsItemSelected(item));
            case R.id.settings:
                Intent mSettingsIntent = new Intent(this, SettingsListActivity.class);
                mSettingsIntent.putExtra("referrer", this.getLocalClassName());
                mSettingsIntent.putExtra("photoId", mRowId);
                mSettingsIntent.putExtra("entryId", mEntryId);
                mSettingsIntent.putExtra("journalId", mJournalId);
                startActivity(mSettingsIntent);
                return true;
            case android.R.id.home:
                // CLEAR_TOP returns to an existing instance of the referring activity and finishes
                // the ones above it; closePane is passed along.
                Intent intent = new Intent(this, Utils.getReferringContext(this.mReferrer));
                intent.putExtra("journalId", mJournalId);
                intent.putExtra("entryId", mEntryId);
                intent.putExtra("closePane", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        getApp().setShouldSync(false);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // auto sync
        Utils.autoSyncOnResume(this, this);
    }

    /**
     * Checks the journal, then the entry, then the photo against the database; the first one
     * missing or locked turns sync off, opens a list or the referring screen, closes the database
     * and finishes this activity. A missing row counts as status "DEL", and any positive locked
     * value counts as locked, e.g. locked 5 becomes 1.
     */
    private void updateLocalValues() {
        Intent intent;
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(getApplicationContext());
        Cursor c;
        db.open();
        String status;
        long locked;
        boolean shouldRedirect = false;

        // A journal id of 0 or less skips this check.
        if (mJournalId > 0) {
            c = db.fetchJournal(mJournalId);
            if(c.moveToFirst()){
                mJournalId = c.getLong(c.getColumnIndexOrThrow("_id"));
                locked = c.getLong(c.getColumnIndexOrThrow("locked"));
                status = c.getString(c.getColumnIndexOrThrow("status"));
                if (locked > 0L) {
                    locked = 1L;
                } else {
                    locked = 0L;
                }
            } else {
                locked = 0L;
                status = "DEL";
            }
            c.close();

            // Gone or locked journal: back to the journal list.
            if ((status.equals("DEL")) || (locked == 1)) {
                getApp().setShouldSync(false);
                // go to journal list
                intent = new Intent(this, JournalListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                db.close();
                finish();
                return;
            }
        }
        if (mEntryId > 0) {
            c = db.fetchEntry(mEntryId);
            if(c.moveToFirst()){
                mEntryId = c.getLong(c.getColumnIndexOrThrow("_id"));
                locked = c.getLong(c.getColumnIndexOrThrow("locked"));
                status = c.getString(c.getColumnIndexOrThrow("status"));
                if (locked > 0L) {
                    locked = 1L;
                } else {
                    locked = 0L;
                }
            } else {
                locked = 0L;
                status = "DEL";
            }
            c.close();

            // Gone or locked entry: back to that journal's entries.
            if ((status.equals("DEL")) || (locked == 1)) {
                getApp().setShouldSync(false);
                // go to entry list
                intent = new Intent(this, EntriesActivity.class);
                intent.putExtra("journalId",mJournalId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                db.close();
                finish();
                return;
            }
        }
        if (mRowId > 0) {
            c = db.fetchPhoto(mRowId);
            if(c.moveToFirst()){
                mRowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                Long sortval = c.getLong(c.getColumnIndexOrThrow("position"));
                // A position of 0 is treated like a missing photo and sends the user back.
                if (sortval == 0L){
                    shouldRedirect = true;
                }
            } else {
                shouldRedirect = true;
            }
            c.close();

            if ((shouldRedirect)) {
                getApp().setShouldSync(false);

                // Only the journal id is passed back here.
                intent = new Intent(this, Utils.getReferringContext(this.mReferrer));
                intent.putExtra("journalId", mJournalId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                db.close();
                finish();
                return;
            }
        }

        // Reached only when every check passed, so the database is still open.
        if ((db != null) && (db.isOpen())) {
            db.close();
        }
    }

    /**
     * Builds the removal confirmation for id 8; any other id gives no dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 8:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.photo_remove_dialog_title);
                builder.setMessage(R.string.remove_photo_warning)
                        .setCancelable(false)
                        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            // Confirming returns RESULT_OK with the photo id to the activity that
                            // started this one and closes the screen.
                            public void onClick(DialogInterface dialog, int id) {
                                Intent mIntent = new Intent();
                                mIntent.putExtra("photoId", mRowId);
                                setResult(RESULT_OK, mIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling re-enables the sync that onOptionsItemSelected turned
                                // off.
                                dialog.cancel();
                                getApp().setShouldSync(true);
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("referrer", mReferrer);
        // photoId goes in as Serializable because it may be null.
        outState.putSerializable("photoId", mRowId);
        outState.putLong("entryId", mEntryId);
        outState.putLong("journalId", mJournalId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hands the current ids and referrer to the application as this screen loses focus.
        getApp().setReferrer(mReferrer);
        getApp().setLastEntryId(mEntryId);
        getApp().setLastJournalId(mJournalId);
        getApp().setLastPhotoId(mRowId);

    }

    @Override
    protected void onDestroy() {
        // The loading dialog of a load still running goes with the screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only entry and journal ids are refreshed; the photo id and the shown image stay as they
        // were. A missing entryId becomes -1, so its check is skipped.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mEntryId = extras.getLong("entryId", -1);
            mJournalId = extras.getLong("journalId");
        }
    }

    private void startLoadPhoto() {
        // Database read and any download run in the background; the result is the local file to
        // show.
        BackgroundExecutor.run(() -> {
            mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
            mDbHelper.open();
            Cursor c = mDbHelper.fetchPhoto(mRowId);
            String largeurl = null;

            try {
                if (c.moveToFirst()) {
                    largeurl = c.getString(c.getColumnIndexOrThrow("largeUrl"));

                    // An allowed remote URL is downloaded and its file name saved as the row's
                    // largeUrl, so later loads find it locally.
                    if (Utils.isAllowedRemoteImageUrl(largeurl)) {
                        String fname;
                        if (largeurl.contains("?")) {
                            // The last slash before the query, which may hold slashes of its own.
                            fname = largeurl.substring(largeurl.lastIndexOf("/", largeurl.indexOf("?")) + 1, largeurl.indexOf("?"));
                        } else {
                            fname = largeurl.substring(largeurl.lastIndexOf("/") + 1);
                        }
                        // this is the activity here, as the lambda takes the enclosing instance.
                        if (!Utils.downloadImageToFile(largeurl, fname, this)) {
                            return BackgroundExecutor.Result.error("load_failed");
                        }
                        mDbHelper.updatePhotoLargeUrl(mRowId, fname);
                        largeurl = fname;
                    } else if (largeurl != null && largeurl.startsWith("http")) {
                        // remote URLs that are not allowed are never loaded
                        return BackgroundExecutor.Result.error("load_failed");
                    }
                }
            } finally {
                // Runs on every path, including the early error returns, so the cursor and
                // database are always released.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                mDbHelper.close();
            }

            // largeurl may be a file name, a stored local value, or null when the row was not
            // found.
            File localFile = Utils.resolveLocalImageFile(this, largeurl);
            if (localFile != null && localFile.exists()) {
                return BackgroundExecutor.Result.success(localFile);
            }
            return BackgroundExecutor.Result.error("load_failed");
        }, new BackgroundExecutor.Callback<File>() {
            @Override
            public void onSuccess(File file) {
                // A sync may have sent the user away and destroyed this screen meanwhile.
                if (isDestroyed()) {
                    return;
                }
                Glide.with(ViewPhotoActivity.this).load(file).dontAnimate().into(mPhotoImage);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onError(String message) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The toast shows the error code string as given by the background work.
                Toast.makeText(ViewPhotoActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
