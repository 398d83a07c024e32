/*
 * Screen that puts a password lock on one journal entry, either as a basic local lock or as a
 * server-side encryption lock. The encryption lock is available only to pro users. onCreate reads
 * the entry and journal ids from the intent extras or saved state and wires the buttons. The lock
 * type is chosen with mEncrypt, which becomes true only after a background online check passes.
 * Pressing lock shows a progress dialog and runs startLockEntry on BackgroundExecutor. That work
 * validates the passwords, then either stores a BCrypt hash locally or sends the lock request to
 * the server. It reports through mLockSuccess and mLockErrorMsg, and the callback finishes with
 * RESULT_OK and the entry id, or shows the error as a toast.
 */
package com.talteria.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.EntryService;
import com.talteria.android.webservice.EntryResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.mindrot.jbcrypt.BCrypt;

import retrofit2.Call;
import retrofit2.Response;

public class EntryLock extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
    
    private Long mRowId;
    private Long mLocalJournalId;
    private TalteriaDbAdapter mDbHelper;
    private EditText mPasswordText;
    private EditText mConfirmPasswordText;
    private EditText mHint;
    private Button mLockButton;
    private ProgressDialog mProgressDialog;
    private Button mBasicLockButton;
    private Button mEncryptionLockButton;
    /**
     * False means basic lock. It is set true only in startOnlineCheck's success callback and reset
     * by the basic button; startLockEntry reads it to pick the branch.
     */
    private boolean mEncrypt;
    private boolean mIsOnline;
    /**
     * Set on the background thread by startLockEntry, lockEncrypted and checkPasswords, and read
     * later in the callback on completion.
     */
    private boolean mLockSuccess;
    /**
     * Holds the latest validation or server error text; it is shown through Html.fromHtml, so it
     * may contain markup.
     */
    private String mLockErrorMsg;
    private TextView mPasswordLabel;
    private TextView mConfirmPasswordLabel;
    private TextView mHintLabel;
    /**
     * Tab index handed in by the caller; it is only carried through and stored on the app in
     * onPause.
     */
    private int mLastTabIndex;
    private EntryService entryService;

    private String mEntryName;

    @Override
    public void onTaskPreExecute() {
    }
    
    @Override
    public void onTaskComplete(Boolean result) {
        // Called with the result of the auto sync started in onResume, since this activity is
        // passed as the listener there. Only a true result records the current time as the last
        // sync time.
        if (result.booleanValue()) {
            // Update the last sync time.
            getApp().setLastSyncTime(System.currentTimeMillis()); 
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();
        setContentView(R.layout.entry_lock);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);        
        mPasswordText = (EditText) findViewById(R.id.lock_password);
        mPasswordText.setTypeface(getApp().getRobotoFont());
        mPasswordLabel =  (TextView) findViewById(R.id.lock_password_label);
        mPasswordLabel.setTypeface(getApp().getRobotoFont());
        mConfirmPasswordText = (EditText) findViewById(R.id.confirm_lock_password);
        mConfirmPasswordText.setTypeface(getApp().getRobotoFont());
        mConfirmPasswordLabel = (TextView) findViewById(R.id.confirm_lock_password_label);
        mConfirmPasswordLabel.setTypeface(getApp().getRobotoFont());
        mHint = (EditText) findViewById(R.id.lock_hint);
        mHint.setTypeface(getApp().getRobotoFont());
        mHintLabel = (TextView) findViewById(R.id.lock_hint_label);
        mHintLabel.setTypeface(getApp().getRobotoFont());
        mLockButton = (Button) findViewById(R.id.lock_button);
        mLockButton.setTypeface(getApp().getRobotoFont());
        mLockButton.setText(mLockButton.getText() + " " + getResources().getString(R.string.entry));

        // Intent extras take precedence; saved state is used only when the activity was started
        // without extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRowId = extras.getLong("entryId");
            mLocalJournalId = extras.getLong("journalId");
            mEntryName = extras.getString("title");
            mLastTabIndex = extras.getInt("currentTab");
        } else if (savedInstanceState != null) {
            mRowId = (Long) savedInstanceState.getSerializable("entryId");
            mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
            mEntryName = savedInstanceState.getString("title");
            mLastTabIndex = savedInstanceState.getInt("currentTab");
        }
        // With no title passed in, the title is read from the stored entry. This also covers a
        // restore from saved state, because onSaveInstanceState does not write "title".
        if (mEntryName == null && mRowId > 0) {
            Cursor entry = mDbHelper.fetchEntry(mRowId);
            mEntryName = entry.getString(entry.getColumnIndexOrThrow("title"));
            entry.close();
        }
        setTitle(getString(R.string.lock) + " " + mEntryName);
        mBasicLockButton = (Button) findViewById(R.id.button_basic);
        mBasicLockButton.setTypeface(getApp().getRobotoFont());
        // Basic lock is the default until the encryption check succeeds.
        mEncrypt = false;
        mBasicLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEncrypt = false;
                setLockTypeButtonsBasic();
            }
        });
        
        mEncryptionLockButton = (Button) findViewById(R.id.button_encryption);
        mEncryptionLockButton.setTypeface(getApp().getRobotoFont());
        mEncryptionLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For non-pro users only a toast is shown, and the lock type and button
                // highlighting stay as they were.
                if (getApp().isUserPro()) {
                    startOnlineCheck();
                } else {
                    Toast.makeText(getApplicationContext(), 
                            R.string.encryption_lock_pro, Toast.LENGTH_LONG).show();
                }
            }
        });
        
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockEntry();
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing home through onBackPressed makes it clear the should-sync flag too.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        // Leaving this screen clears the app's should-sync flag before closing.
        getApp().setShouldSync(false);
        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Utils.autoSyncOnResume(this, this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stores which journal, entry and tab were showing, so the app can return to them.
        getApp().setLastJournalId(mLocalJournalId);
        getApp().setLastEntryId(mRowId);
        getApp().setLastTab(mLastTabIndex);
    }
    
    private void setLockTypeButtonsBasic() {
        mBasicLockButton.setBackgroundResource(R.drawable.lock_type_basic_button_selected);
        mBasicLockButton.setTextColor(getResources().getColor(R.color.white));
        mEncryptionLockButton.setBackgroundResource(R.drawable.lock_type_encryption_button_unselected);
        mEncryptionLockButton.setTextColor(getResources().getColor(R.color.text_dark_grey));
    }
    
    private void setLockTypeButtonsEncryption() {
        mEncryptionLockButton.setBackgroundResource(R.drawable.lock_type_encryption_button_selected);
        mEncryptionLockButton.setTextColor(getResources().getColor(R.color.white));
        mBasicLockButton.setBackgroundResource(R.drawable.lock_type_basic_button_unselected);
        mBasicLockButton.setTextColor(getResources().getColor(R.color.text_dark_grey));
    }

    private void lockEntry() {
        // The dialog is non-cancelable here and is dismissed in both the success and error
        // callbacks of startLockEntry.
        mProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.locking), true);
        startLockEntry();
    }

    private void startLockEntry() {
        BackgroundExecutor.run(() -> {
            // Reset on each attempt so a success from an earlier run cannot finish the activity
            // after a later failure.
            mLockSuccess = false;
            if (mEncrypt) {
                // The encrypted path checks connectivity and auto sync before the passwords. An
                // offline user therefore sees the offline message even when the passwords are also
                // invalid.
                if (!Utils.isOnline(this)) {
                    return BackgroundExecutor.Result.error(getString(R.string.encryption_lock_offline));
                }
                if (!getApp().getAutoSyncEnabled()) {
                    return BackgroundExecutor.Result.error(getString(R.string.feature_requires_auto_sync));
                }
                if (checkPasswords()) {
                    // lockEncrypted reports only through mLockSuccess and mLockErrorMsg. A server
                    // rejection still reaches the success result below, and onSuccess then shows
                    // mLockErrorMsg.
                    lockEncrypted();
                } else {
                    final String err = mLockErrorMsg;
                    return BackgroundExecutor.Result.error(err == null ? getString(R.string.error_locking_entry) : err);
                }
            } else {
                if (checkPasswords()) {
                    if (saveState()) {
                        // The journal's last-updated mark is changed only after the local lock row
                        // was written.
                        mDbHelper.updateJournalLastUpdated(mLocalJournalId);
                        mLockSuccess = true;
                    } else {
                        return BackgroundExecutor.Result.error(getString(R.string.error_locking_entry));
                    }
                } else {
                    final String err = mLockErrorMsg;
                    return BackgroundExecutor.Result.error(err == null ? getString(R.string.error_locking_entry) : err);
                }
            }
            return BackgroundExecutor.Result.success(Boolean.TRUE);
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // On success the caller gets RESULT_OK with the entry id; otherwise the error
                // message recorded by lockEncrypted is shown.
                if (mLockSuccess) {
                    getApp().setShowSyncDialog(false);
                    Intent mIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putLong("entryId", mRowId);
                    mIntent.putExtras(mBundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else {
                    Toast.makeText(EntryLock.this, Html.fromHtml(mLockErrorMsg), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String msg) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(EntryLock.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void lockEncrypted() {
        try {
            Map<String, Object> entryBody = new HashMap<String, Object>();
            Map<String, String> entryProps = new HashMap<String, String>();
            Cursor entry = mDbHelper.fetchEntry(mRowId);
            // The remote journal and entry ids address the update request. The local journal id is
            // kept to attach to the entry the server returns.
            long remoteJournalId = entry.getLong(entry.getColumnIndexOrThrow("journalId"));
            long localJournalId = entry.getLong(entry.getColumnIndexOrThrow("localJournalId"));
            long entryId = entry.getLong(entry.getColumnIndexOrThrow("remoteId"));
            entryProps.put("title", entry.getString(entry.getColumnIndexOrThrow("title")));
            entryProps.put("body", entry.getString(entry.getColumnIndexOrThrow("editBody")));
            // Times are stored in milliseconds and sent in seconds: 1500000 ms becomes "1500".
            entryProps.put("created", Long.toString(entry.getLong(entry.getColumnIndexOrThrow("created")) / 1000));
            entryProps.put("modified", Long.toString(entry.getLong(entry.getColumnIndexOrThrow("modified")) / 1000));
            entryProps.put("opened", Long.toString(entry.getLong(entry.getColumnIndexOrThrow("opened")) / 1000));
            entryProps.put("lock", "true");
            // On this path the password is sent as typed together with its confirmation, and no
            // local hash is computed.
            entryProps.put("plain_password", mPasswordText.getText().toString());
            entryProps.put("retype_password", mConfirmPasswordText.getText().toString());
            entryProps.put("password_hint", mHint.getText().toString());
            entryProps.put("lock_type", "encrypt");
            entry.close();

            entryBody.put("entry", entryProps);
            String responseString = executeEntryRequest(
                    getEntryService().updateEntry(remoteJournalId, entryId, entryBody));
            EntryResponse resp = new Gson().fromJson(responseString, EntryResponse.class);
            if (!resp.isSuccess()) {
                mLockErrorMsg = resp.getErrorMessage();
            } else {
                EntryResponse.Entry updatedEntry = resp.getEntry();
                // The local journal id and local row id are set on the returned entry before it is
                // written back with insertOrUpdateRemoteEntry.
                updatedEntry.setLocalJournalId(localJournalId);
                updatedEntry.setLocalId(mRowId);
                mDbHelper.insertOrUpdateRemoteEntry(updatedEntry);
                mLockSuccess = true;
            }
        } catch (TalteriaException | IOException e) {
            mLockErrorMsg = getString(R.string.problem_locking_entry);
        } 
    }
    
    private boolean checkPasswords() {
        final String password = mPasswordText.getText().toString();
        final String passwordConfirmed = mConfirmPasswordText.getText().toString();
        final String hint = mHint.getText().toString();
        // The checks run in order and the first failure wins. "abc" fails the length rule before
        // any match check, and an empty hint skips the hint rule.
        if (password.length() < 4) {
            mLockErrorMsg = getString(R.string.password_should_be_4_char);
            return false;
        // Check if two passwords do not match.
        } else if (!password.equals(passwordConfirmed)) {
            mLockErrorMsg = getString(R.string.passwords_do_not_match);
            return false;
        // Check if hint is the same as password.
        } else if (hint.length() > 0 && hint.equals(password)) {
            mLockErrorMsg = getString(R.string.hint_must_be_different);
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is not saved; onCreate reloads it from the database when it is missing.
        outState.putLong("entryId", mRowId);
        outState.putLong("journalId", mLocalJournalId);
        outState.putInt("currentTab", mLastTabIndex);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared adapter opened in onCreate.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
    
    private boolean saveState() {
        final String password = mPasswordText.getText().toString();
        final String hint = mHint.getText().toString();
        // BCrypt's default cost; older hashes still check, since bcrypt stores its cost inside
        // each hash.
        final String pwHash = BCrypt.hashpw(password, BCrypt.gensalt());
        // saveState is called only from the basic branch of startLockEntry, so mEncrypt is false
        // here.
        return mDbHelper.lockEntry(mRowId, mLocalJournalId, pwHash, hint, mEncrypt);
    }
    
    private void startOnlineCheck() {
        // The encryption button is highlighted before the check completes; onError switches the
        // highlighting back to basic.
        setLockTypeButtonsEncryption();
        BackgroundExecutor.run(() -> {
            if (!Utils.isOnline(getApplicationContext())) {
                return BackgroundExecutor.Result.error(getString(R.string.encryption_lock_offline));
            }
            return BackgroundExecutor.Result.success(Boolean.TRUE);
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Until this callback runs, mEncrypt stays false, so pressing lock early still
                // performs a basic lock.
                mEncrypt = true;
            }

            @Override
            public void onError(String msg) {
                setLockTypeButtonsBasic();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private EntryService getEntryService() {
        // The service is created lazily once and reused for this activity's lifetime.
        if (entryService == null) {
            entryService = RetrofitFactory.getInstance().create(EntryService.class);
        }
        return entryService;
    }

    /**
     * Any non-2xx status or an empty body becomes a TalteriaException; the body is closed after it
     * has been read into a string.
     */
    private String executeEntryRequest(Call<ResponseBody> call) throws IOException, TalteriaException {
        // call.execute() is synchronous, so this must run off the main thread. Here it is reached
        // only from lockEncrypted inside the BackgroundExecutor task.
        Response<ResponseBody> response = call.execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new TalteriaException();
        }
        try {
            return body.string();
        } finally {
            body.close();
        }
    }

}
