/*
 * Shows the app's settings screen as a list of six setting rows and a footer with a logout button.
 * It keeps the caller's navigation context (referrer name, journal, entry, tab and photo ids) so
 * the up button can return to the screen that opened it. Row taps and switch toggles are matched
 * by title and lead to passcode setup, sharing, a manual sync run through WorkManager, wiping
 * local data, or an account deletion request sent with Retrofit. Connectivity checks and the
 * deletion request run through BackgroundExecutor, whose callbacks show dialogs or toasts, log
 * out, or restart the app at its loading screen. The navigation context is restored in onCreate,
 * rechecked against the database in onTaskComplete, saved with the instance state and handed to
 * the application object in onPause.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.gson.Gson;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.AccountService;
import com.talteria.android.webservice.SuccessResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Also acts as the completion listener that onResume passes to Utils.autoSyncOnResume, so a
 * finished background task can refresh the stored navigation context.
 */
public class SettingsListActivity extends LockingListActivity implements AsyncTaskCompleteListener<Boolean> {

    /*
     * Instance variables
     */

    private MergeAdapter      adapter        = null;
    /**
     * Opened in onCreate and closed in onDestroy; every lookup in updateLocalValues goes through
     * it.
     */
    private TalteriaDbAdapter    mDbHelper;
    /**
     * Created lazily by getAccountService and then reused for later account requests from this
     * activity.
     */
    private AccountService    accountService;
    private Context           mContext;
    /**
     * Backing rows for the settings adapter; buildMobileSettingsList clears it before refilling,
     * so repeated rebuilds never duplicate rows.
     */
    private final List<Map<String, ?>> mobileSettings = new LinkedList<Map<String, ?>>();

    /**
     * The navigation ids below use -1 for "none"; updateLocalValues resets them to -1 when the row
     * they point at is gone or locked.
     */
    private Long              mEntryRowId;
    private Long              mLocalJournalId;
    /**
     * Name of the screen that opened settings; Utils.getReferringContext turns it into the
     * activity class used for up navigation.
     */
    private String            mReferrer;
    private int               mLastTabIndex;
    private Long              mPhotoId;
    private boolean           mShouldLogout;
    private boolean           mShouldSync;
    private boolean           mShouldCreateDeletionRequest;
    private Button            mLogoutBtn;
    /**
     * Chosen in the background part of startLogoutCheck and read by its error callback to pick
     * which logout dialog to show.
     */
    private int               mLogoutErrorDialogId;
    /**
     * Written by deleteAccountRequest from the server reply or a failure, then read by
     * startDeletionRequest to build its error result.
     */
    private String            mDeletionErrorMessage;
    private boolean           mDeletionRequestSuccess;

    /*
     * Constants
     */

    public static final String     ITEM_TITLE = "title";
    /**
     * Map keys for each row; the values of ITEM_TITLE and ITEM_INFO match the "title" and "info"
     * from-keys bound in buildMobileSettingsList.
     */
    public static final String     ITEM_INFO  = "info";
    public static final String     IS_SWITCH  = "is_switch";
    
    // Request codes for started activities
    private static final int ACTIVITY_PASSCODE = 1;
    /**
     * Only ACTIVITY_PASSCODE and ACTIVITY_MERGE_LOGIN get handling in onActivityResult.
     */
    private static final int ACTIVITY_GOPRO = 2;
    private static final int ACTIVITY_MERGE_LOGIN = 3;

    // Dialog ids for alertDialogs
    static final int DIALOG_WIPEDATA_ID = 0;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog to build the matching
     * AlertDialog.
     */
    static final int DIALOG_OFFLINE_LOGOUT_ID = 1;
    static final int DIALOG_UNSYNCED_LOGOUT_ID = 2;
    static final int DIALOG_ENTRY_ORDER_ID = 3;
    static final int DIALOG_DELETE_ACCOUNT = 4;

    @Override
    public void onTaskPreExecute() {}

    @Override
    public void onTaskComplete(Boolean addedEntries) {
        // A true result records the current time as the last sync time; in either case the
        // navigation ids are rechecked, since the task may have changed or removed the rows they
        // refer to.
        if (addedEntries) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
        updateLocalValues();
    }
    
    /**
     * Validates the stored journal, entry and photo ids in that order and stops at the first
     * unusable level. A deleted or locked journal sends navigation back to the journals list and
     * clears everything below it. For example, a journal with status "DEL" sets the referrer to
     * "journals", sets the journal and entry ids to -1 and sets the tab to 0.
     */
    private void updateLocalValues() {
        // Check whether the referring journal still exists and is unlocked
        boolean refDeleted = true;
        boolean locked = false;
        // Only positive ids are looked up; -1 skips the check. A missing row leaves refDeleted
        // true, so it is treated like a deleted journal.
        if (mLocalJournalId > 0) {
            Cursor mLocalJournalCursor = mDbHelper.fetchJournal(mLocalJournalId);
            if (mLocalJournalCursor.moveToFirst()) {
                mLocalJournalId = mLocalJournalCursor.getLong(mLocalJournalCursor
                                                              .getColumnIndexOrThrow("_id"));
                // The locked column is read as a number, and any value above 0 counts as locked.
                locked = mLocalJournalCursor
                    .getLong(mLocalJournalCursor
                    .getColumnIndexOrThrow("locked")) > 0;
                refDeleted = mLocalJournalCursor.getString(
                    mLocalJournalCursor.getColumnIndexOrThrow("status")).equals("DEL");
            }
            mLocalJournalCursor.close();
            // Auto sync is turned off before navigation is redirected to the journals list.
            if (refDeleted || locked) {
                getApp().setShouldSync(false);
                mReferrer = "journals";
                mLocalJournalId = -1L;
                mEntryRowId = -1L;
                mLastTabIndex = 0;
                return;
            }
        }

        // Check whether the referring entry still exists and is unlocked
        refDeleted = true;
        if (mEntryRowId > 0) {
            Cursor mLocalEntriesCursor = mDbHelper.fetchEntry(mEntryRowId);
            if (mLocalEntriesCursor.moveToFirst()) {
                mEntryRowId = mLocalEntriesCursor.getLong(
                    mLocalEntriesCursor.getColumnIndexOrThrow("_id"));
                locked = ((mLocalEntriesCursor
                          .getLong(mLocalEntriesCursor.getColumnIndexOrThrow("locked")))
                          > 0) ? true : false;
                refDeleted = (mLocalEntriesCursor.getString(
                              mLocalEntriesCursor.getColumnIndexOrThrow("status")))
                              .equals("DEL") ? true : false;
            }
            mLocalEntriesCursor.close();
            // An unusable entry keeps the journal as the target and clears the entry, the tab and
            // the entry's photo, whose screen gives way to the journal's entries.
            if (locked || refDeleted) {
                mEntryRowId = -1L;
                mLastTabIndex = 0;
                mPhotoId = -1L;
                if ("ViewPhotoActivity".equals(mReferrer)) {
                    mReferrer = "EntriesActivity";
                }
                return;
            }
        }
        
        // Check whether the referring photo still exists
        if (mPhotoId > 0) {
            Cursor mLocalPhotosCursor = mDbHelper.fetchPhoto(mPhotoId);
            if (mLocalPhotosCursor.moveToFirst()) {
                mPhotoId = mLocalPhotosCursor.getLong(mLocalPhotosCursor.getColumnIndexOrThrow("_id"));
            } else {
                mPhotoId = -1L;
                if ("ViewPhotoActivity".equals(mReferrer)) {
                    mReferrer = "EntriesActivity";
                }
            }
            mLocalPhotosCursor.close();
        }
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed dialog-like width is applied only when there is no action bar. The screen width in
        // dp is widthPixels divided by (densityDpi / 160). For example, 1600 px at 320 dpi is 800
        // dp, which is above 636, so the width becomes (int)(636 × 2.0 + 0.5) = 1272 px. At 1080
        // px and the same density the width is 540 dp, so the window fills its parent.
        setContentView(R.layout.settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (((metrics.widthPixels / (metrics.densityDpi / 160f)) > 636.0f)) {
                params.width =(int)(636.0f * metrics.density + 0.5f);
            } else {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            getWindow().setAttributes(params);
            getListView().setPadding(0, 0, 0, 0);
        }
        setTitle(R.string.app_settings);

        // Intent extras take precedence; saved state is read only when the starting intent carried
        // no extras. Missing extras default to -1 for ids and 0 for the tab.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mReferrer = extras.getString("referrer");
            mEntryRowId = extras.getLong("entryId", -1);
            mLocalJournalId = extras.getLong("journalId", -1);
            mLastTabIndex = extras.getInt("currentTab", 0);
            mPhotoId = extras.getLong("photoId", -1);
        } else if (savedInstanceState != null) {
            mReferrer = savedInstanceState.getString("referrer");
            mEntryRowId = savedInstanceState.getLong("entryId");
            mLocalJournalId = savedInstanceState.getLong("journalId");
            mLastTabIndex = savedInstanceState.getInt("currentTab");
            mPhotoId = savedInstanceState.getLong("photoId");
        }
        mContext = getApplicationContext();
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();
        // The list is built here and built again in onResume, so its labels reflect the current
        // passcode and auto-sync settings.
        populateListAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Repeats the width cap from onCreate, but only on screens whose layout size is exactly
        // LARGE.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
            == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (((metrics.widthPixels / (metrics.densityDpi / 160f)) > 636.0f)) {
                params.width =(int)(636.0f * metrics.density + 0.5f);
            } else {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }

            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the sync-dialog flag before leaving, as the up button does as well.
        getApp().setShowSyncDialog(false);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            getApp().setShowSyncDialog(false);
            // Returns to the referring screen with the possibly updated ids. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance of that activity in the back stack instead of
            // stacking a new one.
            Intent i = new Intent(this, Utils.getReferringContext(mReferrer));
            i.putExtra("journalId", mLocalJournalId);
            i.putExtra("entryId", mEntryRowId);
            i.putExtra("currentTab", mLastTabIndex);
            i.putExtra("photoId", mPhotoId);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void populateListAdapter() {
        // A new merged adapter is made on each call, holding the setting rows followed by the
        // footer view.
        adapter = new MergeAdapter();
        SimpleAdapter mobileSettingsAdapter = buildMobileSettingsList();
        adapter.addAdapter(mobileSettingsAdapter);
        View footerView = getLayoutInflater().inflate(R.layout.settings_footer, null);
        // Passed false so the footer is not an enabled list row; its clicks come only from the
        // logout button inside it.
        adapter.addView(footerView, false);

        mLogoutBtn = (Button) footerView.findViewById(R.id.logout_button);
        TextView moreMsg = (TextView) footerView.findViewById(R.id.more_settings_msg);

        mLogoutBtn.setTypeface(getApp().getRobotoFont());
        moreMsg.setTypeface(getApp().getRobotoFont());

        // Logged-out users get no logout button at all, because it is removed from the layout with
        // GONE.
        if (getApp().isLoggedIn()) {
            mLogoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogoutCheck();
                }
            });
        } else {
            mLogoutBtn.setVisibility(View.GONE);
        }

        setListAdapter(adapter);
    }

    /**
     * Invoked when list toggle is clicked
     * 
     * @param position
     *            position of the list item
     * @param checked
     *            boolean value of new switch state
     */
    public void onToggleClicked(int position, boolean checked) {
        // Rows are identified by their title text, so these strings must stay identical to the
        // titles added in buildMobileSettingsList. The instanceof check skips positions that are
        // not setting maps, such as the footer.
        Object selectedItem = getListAdapter().getItem(position);
        if (selectedItem instanceof HashMap) {
            HashMap itemSelected = (HashMap) getListAdapter().getItem(position);
            // The passcode switch ignores the new checked state and opens the passcode screen with
            // the current navigation context. A RESULT_OK return rebuilds the list so the On/Off
            // label updates.
            if (((String) itemSelected.get(ITEM_TITLE)).equals("App Passcode Lock")) {
                getApp().setShouldSync(false);
                Intent iPass = new Intent(getApplicationContext(), PasscodeActivity.class);
                iPass.putExtra("referrer", mReferrer);
                iPass.putExtra("journalId", mLocalJournalId);
                iPass.putExtra("entryId", mEntryRowId);
                iPass.putExtra("currentTab", mLastTabIndex);
                iPass.putExtra("photoId", mPhotoId);
                startActivityForResult(iPass, ACTIVITY_PASSCODE);
            } else if (((String) itemSelected.get(ITEM_TITLE)).equals("Auto Sync")) {
                // Only the stored setting changes here; the row's On/Off text is refreshed the
                // next time the list is rebuilt.
                getApp().setAutoSyncEnabled(checked);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object selectedItem = l.getAdapter().getItem(position);

        if (selectedItem instanceof HashMap) {
            HashMap itemSelected = (HashMap) l.getAdapter().getItem(position);
            if (((String) itemSelected.get(ITEM_TITLE)).equals("Tell A Friend")) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                
                // An empty user name gives a generic subject line; otherwise the name is put at
                // the start of the subject.
                String emailSubject = "";
                if (getApp().getUserName().equals("")) emailSubject = "I suggest you check our Talteria";
                else emailSubject = getApp().getUserName() + " suggests you check out Talteria";
                
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

                String emailBody  = "Hey!\n\n"
                                  + "I'm using Talteria to keep a personal (and private) journal. So far it's awesome!\n\n"
                                  + "Grab the Android app here: "
                                  + "https://play.google.com/store/apps/details?id=com.talteria.android\n\n"
                                  + "Cheers!";
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));

            } else if (((String) itemSelected.get(ITEM_TITLE)).equals("Sync Now")) {
                startSyncCheck();
            } else if (((String) itemSelected.get(ITEM_TITLE)).equals("Wipe Local Storage")) {
                showDialog(DIALOG_WIPEDATA_ID);
            } else if (((String) itemSelected.get(ITEM_TITLE)).equals("Sort Entries By")) {
                showDialog(DIALOG_ENTRY_ORDER_ID);
            } else if (((String) itemSelected.get(ITEM_TITLE)).equals("Delete Talteria Account")) {
                showDialog(DIALOG_DELETE_ACCOUNT);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Each dialog is not cancelable, so only its buttons close it.
            case DIALOG_WIPEDATA_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Delete all journals on this device and logout?")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After wiping, the app restarts at the loading screen; NEW_TASK
                            // together with CLEAR_TASK removes every existing activity in the
                            // task, then this one finishes.
                            getApp().wipeData();
                            Intent i = new Intent(getApplicationContext(), LoadingActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP
                                       |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        }
                    }
                )
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                AlertDialog alert = builder.create();
                return alert;
            }
            // The offline and unsynced logout dialogs differ only in their message and positive
            // label; confirming either one calls logout.
            case DIALOG_OFFLINE_LOGOUT_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.offline_warning_unsynced_data)
                .setCancelable(false)
                .setPositiveButton(R.string.continue_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logout();
                        }
                    }
                )
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                AlertDialog alert = builder.create();
                return alert;
            }
            case DIALOG_UNSYNCED_LOGOUT_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.logout_warning_unsynced_data)
                .setCancelable(false)
                .setPositiveButton(R.string.continue_logout, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logout();
                        }
                    }
                )
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                AlertDialog alert = builder.create();
                return alert;
            }
            case DIALOG_DELETE_ACCOUNT: {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage("This will wipe local storage on your device and send you an email to finish permanently deleting your Talteria account. "
                             + "\n\nPlease be sure that you want to delete everything on your account before proceeding. "
                             + "\n\nWe will not be able to recover your journals or entries after you complete deleting your account through the link in the email!")
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirming starts the background deletion request; wiping and logout
                            // happen only if that request succeeds.
                            startDeletionRequest();
                        }
                    }
                )
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                AlertDialog alert = b.create();
                return alert;
            }
            case DIALOG_ENTRY_ORDER_ID: {
                final CharSequence[] items = {"Date Created", "Last Modified", "Last Opened"};
                String myPref = getApp().getEntryOrder();
                // Maps the stored order string to a checked index; an unrecognised value stays -1,
                // so no item starts checked.
                int currentIndex = -1;
                if (myPref.equals("created")) currentIndex = 0;
                else if (myPref.equals("modified")) currentIndex = 1;
                else if (myPref.equals("opened")) currentIndex = 2;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Entry Sort Order");
                builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The chosen label is mapped back to the stored key, then the dialog
                        // closes, the list is rebuilt and a toast confirms the change.
                        if (items[index].equals("Date Created")) getApp().setEntryOrder("created");
                        else if (items[index].equals("Last Modified")) getApp().setEntryOrder("modified");
                        else if (items[index].equals("Last Opened")) getApp().setEntryOrder("opened");
                        dialog.dismiss();
                        populateListAdapter();
                        Toast.makeText(SettingsListActivity.this, 
                                       R.string.setting_updated, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog alert = builder.create();
                return alert;
            }
            default:
                return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys that onCreate reads, so a recreated activity without intent extras
        // gets its navigation context back.
        outState.putString("referrer", mReferrer);
        outState.putLong("entryId", mEntryRowId);
        outState.putLong("journalId", mLocalJournalId);
        outState.putInt("currentTab", mLastTabIndex);
        outState.putLong("photoId", mPhotoId);
    }

    /*
     * Background tasks
     */

    private void startSyncCheck() {
        // An indeterminate, non-cancelable progress dialog stays up until the online check fails
        // or the queued sync work reaches a finished state.
        final ProgressDialog progressDialog = ProgressDialog.show(SettingsListActivity.this, "",
                getString(R.string.syncing), true, false);

        // The background step only checks connectivity; being offline becomes an error carrying
        // the connect_to_sync text.
        BackgroundExecutor.run(() -> {
            if (Utils.isOnline(SettingsListActivity.this)) {
                return BackgroundExecutor.Result.success(true);
            }
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_sync));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The enqueued work's id is observed through LiveData bound to this activity, so
                // observation stops when the activity is destroyed.
                UUID uuid = SyncWorker.enqueue((TalteriaApplication) getApplication(), true);
                WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(uuid)
                    .observe(SettingsListActivity.this, new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(WorkInfo workInfo) {
                            // Finished covers succeeded, failed and cancelled; the dialog closes
                            // in every case, but a toast appears only when the state is not
                            // SUCCEEDED.
                            if (workInfo != null && workInfo.getState().isFinished()) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (workInfo.getState() != WorkInfo.State.SUCCEEDED) {
                                    Toast.makeText(SettingsListActivity.this, R.string.sync_failed,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
            }

            @Override
            public void onError(String errorMessage) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(SettingsListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startDeletionRequest() {
        // The network request runs synchronously inside the background step, and its outcome comes
        // back through the two fields that deleteAccountRequest sets.
        BackgroundExecutor.run(() -> {
            if (!Utils.isOnline(SettingsListActivity.this)) {
                return BackgroundExecutor.Result.error(getString(R.string.connect_to_continue));
            }

            mShouldCreateDeletionRequest = true;
            deleteAccountRequest();

            if (mDeletionRequestSuccess) {
                return BackgroundExecutor.Result.success(true);
            }

            // Prefers the message from the server or from the failure handler; if none was set, it
            // falls back to the connect_to_continue text.
            String errorMessage = mDeletionErrorMessage != null
                ? mDeletionErrorMessage
                : getString(R.string.connect_to_continue);
            return BackgroundExecutor.Result.error(errorMessage);
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // A successful request clears local data and logs out before the toast tells the
                // user to expect the deletion email.
                getApp().wipeData();
                logout();
                Toast.makeText(
                    SettingsListActivity.this,
                    "You should receive an email with a link to delete your account shortly",
                    Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(SettingsListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Success is recorded only when the body parses into a SuccessResponse whose isSuccess is
     * true. A false flag stores the server's error message. An HTTP failure, a missing body or an
     * IO error stores a fixed retry message instead.
     */
    private void deleteAccountRequest() {
        try {
            final String response = executeAccountRequest(getAccountService().requestAccountDeletion());
            // A null body string is treated like any other request failure.
            if (response == null) {
                throw new TalteriaException();
            }

            SuccessResponse successResponse = new Gson().fromJson(response, SuccessResponse.class);
            if(!successResponse.isSuccess()) {
                mDeletionErrorMessage = successResponse.getErrorMessage();
            } else {
                mDeletionRequestSuccess = true;
            }
        }
        catch (TalteriaException | IOException e) {
            mDeletionErrorMessage = "There was a problem sending the email. Please try again.";
        }
    }

    /*
     * Helper methods
     */

    private void logout() {
        // Records the logout event, clears the user's session through the application object, then
        // restarts at the loading screen with a cleared task so no logged-in screen remains.
        getApp().trackMixpanelEvent("Logout");
        getApp().logOutUser();
        Intent i = new Intent(getApplicationContext(), LoadingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Return the settings list adapter that will be used
     * 
     * @return settings list adapter
     */
    private SimpleAdapter buildMobileSettingsList() {
        // Builds exactly six rows in display order; the two switch rows show "On" or "Off" from
        // the current settings, and the other rows have empty info text.
        mobileSettings.clear();
        mobileSettings.add(createSwitchItem("App Passcode Lock", (getApp().isPasscodeSet()) ? "On" : "Off"));
        mobileSettings.add(createComplexItem("Tell A Friend", ""));
        mobileSettings.add(createComplexItem("Sync Now", ""));
        String entryInfo = (!getApp().getAutoSyncEnabled()) ? "Off" : "On";
        mobileSettings.add(createSwitchItem("Auto Sync", entryInfo));
        mobileSettings.add(createComplexItem("Wipe Local Storage", ""));
        mobileSettings.add(createComplexItem("Delete Talteria Account", ""));

        // Only the title and info values are bound to the two text views; the IS_SWITCH entry
        // stays in each map for use by the adapter.
        RobotoAdapter listAdapter = new RobotoAdapter(this, mobileSettings,
            R.layout.settings_complex_list_item, new String[] { "title", "info" }, new int[] {
                R.id.list_item_title, R.id.list_item_info });

        return listAdapter;
    }
    
    /**
     * Create a map for a single item
     *
     * @param title
     * @param info
     * @return map for item
     */
    public Map<String, String> createComplexItem(String title, String info) {
        // The switch flag is stored as the string "false", not a boolean, because the map holds
        // only String values.
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_INFO, info);
        item.put(IS_SWITCH, "false");
        return item;
    }

    /**
     * Create a map for a single switch item
     *
     * @param title
     * @param info
     * @return map for item
     */
    public Map<String, String> createSwitchItem(String title, String info) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_INFO, info);
        item.put(IS_SWITCH, "true");
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored. The passcode return only refreshes the row
        // labels.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_PASSCODE) {
                populateListAdapter();
            } else if (requestCode == ACTIVITY_MERGE_LOGIN) {
                // Removes the mergeAccounts flag and writes it with commit, which completes before
                // the journal list opens with fromLogin set.
                SharedPreferences sharedPreferencesMyTalteria = getSharedPreferences(
                    "TalteriaPrefs", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPreferencesMyTalteria.edit();
                prefsEditor.remove("mergeAccounts");
                prefsEditor.commit();

                Intent i = new Intent(this, JournalListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("fromLogin", true);
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hands the current navigation context to the application object each time the screen
        // loses focus, including any resets made by updateLocalValues.
        getApp().setLastEntryId(mEntryRowId);
        getApp().setLastJournalId(mLocalJournalId);
        getApp().setLastTab(mLastTabIndex);
        getApp().setReferrer(mReferrer);
        getApp().setLastPhotoId(mPhotoId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateListAdapter();
        // Passes this activity as both the context and the completion listener, which is how
        // onTaskComplete gets called.
        Utils.autoSyncOnResume(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the helper opened in onCreate; the null check covers the case where onCreate did
        // not reach the open call.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    private void startLogoutCheck() {
        // Online users are logged out at once. Offline users get the offline warning dialog chosen
        // here, and the "offline" error text itself is not shown.
        BackgroundExecutor.run(() -> {
            if (Utils.isOnline(SettingsListActivity.this)) {
                mShouldLogout = true;
                mLogoutErrorDialogId = DIALOG_UNSYNCED_LOGOUT_ID;
                return BackgroundExecutor.Result.success(true);
            }
            mLogoutErrorDialogId = DIALOG_OFFLINE_LOGOUT_ID;
            return BackgroundExecutor.Result.error("offline");
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                logout();
            }

            @Override
            public void onError(String errorMessage) {
                // The dialog is skipped when the activity is already finishing, so it is not
                // attached to a closing window.
                if (!isFinishing()) {
                    showDialog(mLogoutErrorDialogId);
                }
            }
        });
    }

    private AccountService getAccountService() {
        if (accountService == null) {
            accountService = RetrofitFactory.getInstance().create(AccountService.class);
        }
        return accountService;
    }

    /**
     * Throws TalteriaException for a non-2xx status or a missing body, and IOException for a
     * transport failure. The body is always closed after it is read.
     */
    private String executeAccountRequest(Call<ResponseBody> call) throws IOException, TalteriaException {
        // Runs the call synchronously and returns the response body as a string
        Response<ResponseBody> response = call.execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new TalteriaException();
        }

        try {
            // Reads the whole body into memory as one string before the finally block closes it.
            return body.string();
        } finally {
            body.close();
        }
    }
}
