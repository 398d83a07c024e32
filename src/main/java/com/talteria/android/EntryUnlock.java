/*
 * Screen that asks for a password to unlock one journal entry, loaded from the local database by
 * the entry and journal ids in the launching intent or in saved state. Pressing the button shows a
 * progress dialog and hands the unlock work to BackgroundExecutor. An unencrypted entry is checked
 * locally against its stored bcrypt hash. An encrypted entry is sent to the server, and the entry
 * returned is written back to the database. The work sets mUnlockSuccess and mUnlockErrorMsg, and
 * the callback reads them to either return RESULT_OK with both ids and finish, or show a toast.
 */
package com.talteria.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

public class EntryUnlock extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
	
	/**
	 * Shared adapter, opened in onCreate and closed in onDestroy.
	 */
	private TalteriaDbAdapter 			mDbHelper;
	/**
	 * Cursor for the entry row, opened once in onCreate and read later for the hint, the password
	 * hash and the ids used in the server request.
	 */
	private Cursor 					mEntryCursor;
	private TextView 				mHint;
	private EditText 				mPassword;
	private Button 					mUnlockBtn;
	/**
	 * Local row id of the entry; it stays null only when neither intent extras nor saved state
	 * supplied it, which populateHint checks.
	 */
	private Long					mRowId;
	private String					mEntryName;
	private Long					mLocalJournalId;
	private ProgressDialog			mProgressDialog;
	/**
	 * True when the entry's encrypted column is above zero; it selects the server path in
	 * startUnlockEntry and the extra local unlock in the success callback.
	 */
	private boolean					mEncrypted;
	/**
	 * Written by the unlock work and read by the success callback to choose between finishing and
	 * showing mUnlockErrorMsg.
	 */
	private boolean					mUnlockSuccess;
	private String					mUnlockErrorMsg;
	private int						mLastTabIndex;
	private EntryService entryService;

	@Override
	public void onTaskComplete(Boolean result) {
        Log.v("LockingActivity", "IN ONTASKCOMPLETE, result = "+ result);
        // This activity is the listener passed to Utils.autoSyncOnResume in onResume; only a true
        // result records the current time as the last sync time.
        if(result == true){
            Log.v("LockingActivity", "result is true, filling data and setting last sync time");
            getApp().setLastSyncTime(System.currentTimeMillis());
        }

	}

	@Override
	public void onTaskPreExecute() {
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must be open before fetchEntry below reads the entry.
        mDbHelper = TalteriaDbAdapter.getInstance(this.getApplicationContext());
        mDbHelper.open();
        setContentView(R.layout.entry_unlock);

        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowTitleEnabled(true);
		} else {
			// Without an action bar the screen is sized like a dialog, with its width derived from
			// the display in density-independent pixels.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Pixels are converted to dp: 1600 px at 320 dpi gives 1600 / 2.0 = 800 dp, above 636,
			// so the width becomes (int)(636 * 2.0 + 0.5) = 1272 px; 1080 px at 480 dpi gives 360
			// dp and MATCH_PARENT.
			float dpWidth = metrics.widthPixels / (metrics.densityDpi / 160f);
			
			if (dpWidth > 636) {
        		// Make sure dialog is 636dp wide (x density)
        		params.width = (int) (636 * metrics.density + 0.5f);
        	} else {
        		// For screen smaller than 636dp wide, set dialog width to MATCH_PARENT
        		params.width = WindowManager.LayoutParams.MATCH_PARENT;
        	}
			getWindow().setAttributes(params);
		}
		
		Typeface robotoRegular = Typefaces.get(this, "Roboto-Regular");
		(mPassword = (EditText) findViewById(R.id.unlock_entry_pw)).setTypeface(robotoRegular);
		(mUnlockBtn = (Button) findViewById(R.id.unlock_entry_button)).setTypeface(robotoRegular);
		
		// Intent extras win over saved state; Bundle.getLong yields 0 for a missing key, so an
		// intent lacking these keys gives ids of 0 rather than null.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mRowId = extras.getLong("entryId");
        	mLocalJournalId = extras.getLong("journalId");            	
        } else if (savedInstanceState != null){
        	mRowId = (Long) savedInstanceState.getSerializable("entryId");
        	mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
        }
        
        
        mEntryCursor = mDbHelper.fetchEntry(mRowId);
        // startManagingCursor ties the cursor to the activity lifecycle, so it is not closed by
        // hand.
        startManagingCursor(mEntryCursor);

        // Any positive value counts as encrypted; zero or a negative value means the local bcrypt
        // check is used.
        long localEncrypted = mEntryCursor.getLong(mEntryCursor.getColumnIndexOrThrow("encrypted"));
        mEncrypted = (localEncrypted > 0) ? true : false;
        mEntryName = mEntryCursor.getString(mEntryCursor.getColumnIndex("title"));

        setTitle(getString(R.string.unlock)+" "+mEntryName);

        populateHint();

        mUnlockBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	unlockEntry();
            }
        });
        

    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Unlike onCreate, the width is recomputed only when the screen size class is large,
        // whether or not an action bar exists, using the same 636 dp rule.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    		params.copyFrom(getWindow().getAttributes());
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		float dpWidth = metrics.widthPixels / (metrics.densityDpi / 160f);
    		
        	if (dpWidth > 636) {
        		// Make sure dialog is 636dp wide (x density)
        		params.width = (int) (636 * metrics.density + 0.5f);
        	} else {
        		// For screen smaller than 636dp wide, set dialog width to MATCH_PARENT
        		params.width = WindowManager.LayoutParams.MATCH_PARENT;
        	}
    		getWindow().setAttributes(params);
        }
        
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up is routed through onBackPressed, so the sync flag is cleared on that path too.
			case android.R.id.home:
				onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears the application's should-sync flag before the default back handling closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		((TalteriaApplication)getApplication()).setShouldSync(false);
		super.onBackPressed();
	}
    
    private void unlockEntry() {
		// The indeterminate dialog is dismissed in both the success and the error callback.
		mProgressDialog = ProgressDialog.show(EntryUnlock.this, "", getString(R.string.unlocking), true);
		startUnlockEntry();
    }

	private void startUnlockEntry() {

		BackgroundExecutor.run(
			() -> {
				// Reset on each attempt so that a failed retry is not mistaken for an earlier
				// success.
				mUnlockSuccess = false;
				if (!mEncrypted) {
					// Unencrypted entries are checked offline; a wrong password and a failed local
					// unlock report different strings, and the journal's last-updated time changes
					// only after the row was unlocked.
					if (passwordValid()) {
						if (saveState()) {
							mDbHelper.updateJournalLastUpdated(mLocalJournalId);
							mUnlockSuccess = true;
							return BackgroundExecutor.Result.success(true);
						}
						return BackgroundExecutor.Result.error(getString(R.string.error_unlocking_entry));
					}
					return BackgroundExecutor.Result.error(getString(R.string.password_incorrect));
				}

				// Encrypted entries need the server, so being offline or having auto-sync off
				// stops the attempt before any request is built.
				if (!Utils.isOnline(EntryUnlock.this)) {
					return BackgroundExecutor.Result.error(getString(R.string.entry_encryption_unlock_offline));
				}

				if (!getApp().getAutoSyncEnabled()) {
					return BackgroundExecutor.Result.error(getString(R.string.feature_requires_auto_sync));
				}

				return unlockEncrypted();
			},
			new BackgroundExecutor.Callback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// For an encrypted entry the local row is marked unlocked here, after
					// unlockEncrypted stored the server's entry; unencrypted rows were already
					// unlocked by saveState.
					if (mUnlockSuccess) {
						getApp().setShowSyncDialog(false);
						if (mEncrypted) {
							mDbHelper.unlockEntry(mRowId, mLocalJournalId);
						}
						// Both ids are returned to the launching activity with RESULT_OK.
						Intent unlockIntent = new Intent();
						Bundle extras = new Bundle();
						extras.putLong("entryId", mRowId);
						extras.putLong("journalId", mLocalJournalId);
						unlockIntent.putExtras(extras);
						setResult(RESULT_OK, unlockIntent);
						finish();
					} else {
						Toast.makeText(EntryUnlock.this, Html.fromHtml(mUnlockErrorMsg), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onError(String error) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// Error strings pass through Html.fromHtml, so any markup in a server message
					// is shown formatted.
					Toast.makeText(EntryUnlock.this, Html.fromHtml(error), Toast.LENGTH_LONG).show();
				}
			});
	}

	/**
	 * Sends the typed plain password as an entry update nested as {entry: {unlock: "true",
	 * plain_password}}, addressed by the entry's remote journal id and remote id read from the
	 * cursor.
	 */
	private BackgroundExecutor.Result<Boolean> unlockEncrypted() {
		try {
			Map<String, String> entryMap = new HashMap<>();
			Map<String, Object> requestParamsMap = new HashMap<>();
			entryMap.put("unlock", "true");
			entryMap.put("plain_password", mPassword.getText().toString());
			requestParamsMap.put("entry", entryMap);
			long journalId = mEntryCursor.getLong(mEntryCursor.getColumnIndexOrThrow("journalId"));
			long localJournalId = mEntryCursor.getLong(mEntryCursor.getColumnIndexOrThrow("localJournalId"));
			long remoteId = mEntryCursor.getLong(mEntryCursor.getColumnIndexOrThrow("remoteId"));

			String responseBody = executeEntryRequest(getEntryService().updateEntry(journalId, remoteId, requestParamsMap));

			Gson gson = new Gson();
			// On success, the returned entry gets the local journal id and local row id attached
			// before it is stored; on failure, the server's error message becomes the error
			// result.
			EntryResponse entryResponse = gson.fromJson(responseBody, EntryResponse.class);
			if (entryResponse.isSuccess()) {
				EntryResponse.Entry entry = entryResponse.getEntry();
				entry.setLocalJournalId(localJournalId);
				entry.setLocalId(mRowId);
				mDbHelper.insertOrUpdateRemoteEntry(entryResponse.getEntry());
				mUnlockSuccess = true;
				return BackgroundExecutor.Result.success(true);
			}
			mUnlockErrorMsg = entryResponse.getErrorMessage();
			return BackgroundExecutor.Result.error(mUnlockErrorMsg);
		} catch (TalteriaException | IOException e) {
			mUnlockErrorMsg = getString(R.string.error_unlocking_entry);
			return BackgroundExecutor.Result.error(mUnlockErrorMsg);
		}
	}

    
    /**
     * Checks the typed text against the bcrypt hash in the entry's password column; the hash
     * carries its own salt and cost.
     */
    private boolean passwordValid() {
        String password = mEntryCursor.getString(mEntryCursor.getColumnIndexOrThrow("password"));

        return BCrypt.checkpw(mPassword.getText().toString(), password);
    }
    
    private void populateHint() {
        if (mRowId != null) {
        	// Appends the stored hint to the field's existing hint text after a colon.
        	mPassword.setHint(mPassword.getHint() + ": " + mEntryCursor.getString(mEntryCursor.getColumnIndexOrThrow("password_hint")));
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Moves the shared cursor back to its first row, the row the password, hint and ids are
    	// read from.
    	mEntryCursor.moveToFirst();
        Utils.autoSyncOnResume(EntryUnlock.this, this);
    }
    
    @Override
	protected void onPause() {
		// On each pause the current ids are stored in the application.
		super.onPause();
		((TalteriaApplication)getApplication()).setLastJournalId(mLocalJournalId);
		((TalteriaApplication)getApplication()).setLastEntryId(mRowId);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values are read back in onCreate only when the intent carries no extras.
        outState.putLong("entryId", mRowId);
        outState.putLong("journalId", mLocalJournalId);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mDbHelper != null) {
    		mDbHelper.close();
    	}
    }
    
    

    private boolean saveState() {
        // Returns whether the database marked the row unlocked; false makes the unencrypted path
        // report an unlock error.
        return mDbHelper.unlockEntry(mRowId, mLocalJournalId);
    }

	private EntryService getEntryService() {
		// The Retrofit service is created on first use and reused for later requests.
		if (entryService == null) {
			entryService = RetrofitFactory.getInstance().create(EntryService.class);
		}
		return entryService;
	}

	/**
	 * A non-2xx status or an empty body throws TalteriaException. The body is always closed after it
	 * is read.
	 */
	private String executeEntryRequest(Call<okhttp3.ResponseBody> call) throws IOException, TalteriaException {
		Response<okhttp3.ResponseBody> response = call.execute();
		okhttp3.ResponseBody responseBody = response.body();
		if (!response.isSuccessful() || responseBody == null) {
			throw new TalteriaException();
		}

		try {
			return responseBody.string();
		} finally {
			responseBody.close();
		}
	}

}
