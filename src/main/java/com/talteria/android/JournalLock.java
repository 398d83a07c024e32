/*
 * Runs the screen that locks one local journal row, whose id comes from the intent extras or the
 * saved instance state. A basic lock validates the typed password and stores a BCrypt hash, or
 * reuses the stored password, in the local database. An encryption lock is open only to pro users
 * and needs a connection and auto sync; it sends the typed password to the server through Retrofit
 * and writes the returned journal back locally. The lock work runs through BackgroundExecutor,
 * where the background step sets mLockSuccess and mLockErrorMsg and the callback reads them to
 * either finish with RESULT_OK or show a toast. When the task started from onResume completes, the
 * row is read again, and the user is sent to the journal list if the row is now locked or deleted.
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.JournalService;
import com.talteria.android.webservice.JournalResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import retrofit2.Call;
import retrofit2.Response;

public class JournalLock extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {

	private EditText mPasswordText;
	private EditText mConfirmPasswordText;
	private EditText mHint;
	private Button mLockButton;
	/**
	 * Local row id of the journal. It is unboxed by the comparison in updateLocalValues and passed
	 * to every fetchJournal call, so onCreate must assign it before those run.
	 */
	private Long mRowId;
	private TextView mPasswordRemembered;
	private LinearLayout mPasswordFields;
	private TextView mChangeAutolockSettings;
	private CheckBox mRememberPassword;
	private CheckBox mAutoLockJournal;
	private LinearLayout mCheckboxes;
	private Button mBasicLockButton;
	private Button mEncryptionLockButton;
	/**
	 * Stays false until the online check succeeds. It selects the branch in startLockJournal and
	 * the lock_type value sent to tracking.
	 */
	private boolean mEncrypt;
	/**
	 * Written on the background thread by checkPasswords and lockEncrypted. It is read when
	 * building error results and by the failure toast in onSuccess.
	 */
	private String mLockErrorMsg;
	private TalteriaDbAdapter mDbHelper;
	/**
	 * True when the row had remember_password set on load, and cleared by the change-autolock
	 * link. While true, checkPasswords skips validation and saveState reuses the stored password.
	 */
	private boolean mLockWithStoredPassword;
	/**
	 * Reset at the start of each lock run. It becomes true only after a successful local save or a
	 * successful server response.
	 */
	private boolean mLockSuccess;
	private ProgressDialog mProgressDialog;

	@Override
	public void onTaskPreExecute() {}

	@Override
	public void onTaskComplete(Boolean response) {

		// The sync time is recorded only for a true result, but the row is read again either way.
		if (response) {
			getApp().setLastSyncTime(System.currentTimeMillis());
		}

		updateLocalValues();

	}

	private void updateLocalValues() {
		// Fetch the original journal record
		if (mDbHelper == null || !mDbHelper.isOpen() || !(mRowId > 0)) {
			return;
		}

		Cursor journal = mDbHelper.fetchJournal(mRowId);

		boolean destroyed = false;
		boolean locked = false;

		// If no row is returned, both flags stay false and the activity stays open.
		if (journal.moveToFirst()) {
			mRowId = journal.getLong(journal.getColumnIndexOrThrow("_id"));
			locked = (journal.getLong(journal.getColumnIndexOrThrow("locked")) > 0);
			destroyed = journal.getString(journal.getColumnIndexOrThrow("status")).equals(
					"DEL");
		}

		journal.close();

		// CLEAR_TOP together with SINGLE_TOP reuses an existing journal list instance on the back
		// stack and removes the activities above it. Sync is turned off first.
		if (locked || destroyed) {
			getApp().setShouldSync(false);
			Intent i = new Intent(this, JournalListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
		// Opened before the fetchJournal calls further down this method.
		mDbHelper.open();

		setContentView(R.layout.journal_lock);

		final ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
		} else {
			// Without an action bar the window width is capped at 636 dp. For example, densityDpi
			// 320 gives a factor of 2.0, so 1600 px is 800 dp; that is clamped to 636, and with
			// metrics.density 2.0 the window becomes 636*2+0.5 = 1272 px wide. Narrower screens
			// use MATCH_PARENT.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float density = metrics.densityDpi / 160.0f;
			float width = metrics.widthPixels / density;

			if (width > 636) {
				width = 636;//landscape
				params.width = (int) ((width * metrics.density) + 0.5f);
			}
			else{
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			getWindow().setAttributes(params);
		}

		Typeface fontRegular = Typefaces.get(this, "Roboto-Regular");
		mPasswordText = ((EditText) findViewById(R.id.lock_password));
		mPasswordText.setTypeface(fontRegular);

		mConfirmPasswordText = ((EditText) findViewById(R.id.confirm_lock_password));
		mConfirmPasswordText.setTypeface(fontRegular);

		mHint = ((EditText) findViewById(R.id.lock_hint));
		mHint.setTypeface(fontRegular);

		mLockButton = ((Button) findViewById(R.id.lock_button));
		mLockButton.setTypeface(fontRegular);
		mLockButton.setText(mLockButton.getText()+" "+getResources().getString(R.string.journal)); 
		mPasswordRemembered = ((TextView) findViewById(R.id.password_remembered));
		mPasswordFields = ((LinearLayout) findViewById(R.id.password_fields));
		mChangeAutolockSettings = ((TextView) findViewById(R.id.change_autolock_settings));
		// Switches from reusing the stored password to the typed fields, so saveState will then
		// hash a new password.
		mChangeAutolockSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordFields.setVisibility(View.VISIBLE);
				mPasswordRemembered.setVisibility(View.GONE);
				mChangeAutolockSettings.setVisibility(View.GONE);
				mLockWithStoredPassword = false;
			}
		});

		// Extras take precedence over the saved state. Bundle.getLong returns 0 when the key is
		// absent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mRowId = extras.getLong("journalId");
		} else if (savedInstanceState != null) {
			mRowId = (Long) savedInstanceState.getSerializable("journalId");
		}

		mCheckboxes = ((LinearLayout) findViewById(R.id.checkboxes));
		mRememberPassword = ((CheckBox) findViewById(R.id.remember_password));
		mAutoLockJournal = ((CheckBox) findViewById(R.id.auto_lock));
		final String journalName;
		// Reads the journal name and both checkbox states from the row to set up the initial
		// screen.
		Cursor journal = mDbHelper.fetchJournal(mRowId);
		journalName = journal.getString(journal.getColumnIndexOrThrow("name"));
		mRememberPassword.setChecked(journal.getLong(journal.getColumnIndex("remember_password")) > 0);
		mAutoLockJournal.setChecked(journal.getLong(journal.getColumnIndex("auto")) > 0);
		journal.close();

		// Falls back to the generic journal word when the name is empty.
		setTitle(getString(R.string.lock)+" "+((journalName.length() > 0) ? journalName : getString(R.string.journal))); 

		// With a remembered password, the password fields are hidden and the lock can go ahead
		// without typing.
		if (mRememberPassword.isChecked()) {
			mPasswordFields.setVisibility(View.GONE);
			mPasswordRemembered.setVisibility(View.VISIBLE);
			mChangeAutolockSettings.setVisibility(View.VISIBLE);
			mLockWithStoredPassword = true;
		} else {
			mLockWithStoredPassword = false;
		}

		mBasicLockButton = ((Button) findViewById(R.id.button_basic));
		mBasicLockButton.setTypeface(fontRegular);
		// Basic is the default lock type.
		mEncrypt = false;
		mBasicLockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEncrypt = false;
				setLockTypeButtonsBasic();
			}
		});

		mEncryptionLockButton = ((Button) findViewById(R.id.button_encryption));
		mEncryptionLockButton.setTypeface(fontRegular);
        mEncryptionLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pro users go through an online check before encryption becomes the selected
                // type; everyone else is sent to page 2 of the upgrade flow.
                if (getApp().isUserPro()) {
                    // Check offline status
                    startOnlineCheck();
                } else {
                    // Gotta pay to play!
                    Intent intent = new Intent(JournalLock.this, UpgradeFlowActivity.class);
                    intent.putExtra("source", "encryption_lock_button");
                    intent.putExtra("page", 2);
                    startActivity(intent);
                }
            }
        });

		mLockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lockJournal();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Configuration config = getResources().getConfiguration();
		// On a configuration change, only large screen layouts get the same 636 dp width rule as
		// onCreate.
		boolean largeScreen = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (largeScreen) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float density = metrics.densityDpi / 160.0f;
			float width = metrics.widthPixels / density;

			if (width > 636) {
				width = 636;//landscape
				params.width = (int) ((width * metrics.density) + 0.5f);
			}
			else{
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			getWindow().setAttributes(params);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Sync is turned off before leaving through back or up navigation.
		getApp().setShouldSync(false);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Saves the last journal id before pausing. The dialog is then dismissed and set to null,
		// so later callbacks that check mProgressDialog skip it.
		getApp().setLastJournalId(mRowId);
		super.onPause();

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes this activity as the listener, so its result reaches onTaskComplete.
		Utils.autoSyncOnResume(this, this);
	}

	private void lockJournal() {
		// Shows an indeterminate dialog before the background work starts; it is closed in the
		// callbacks or in onPause.
		mProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.locking), true);
		startLockJournal();
	}

	private void setLockTypeButtonsBasic() {
		mBasicLockButton.setBackgroundResource(R.drawable.lock_type_basic_button_selected);
		mBasicLockButton.setTextColor(getResources().getColor(R.color.white));

		mEncryptionLockButton.setBackgroundResource(R.drawable.lock_type_encryption_button_unselected);
		mEncryptionLockButton.setTextColor(getResources().getColor(R.color.text_dark_grey));

		// Basic shows the remember and auto-lock checkboxes. The encryption variant hides them
		// with INVISIBLE, which keeps their layout space.
		mCheckboxes.setVisibility(View.VISIBLE);
	}

	private void setLockTypeButtonsEncryption() {
		mEncryptionLockButton.setBackgroundResource(R.drawable.lock_type_encryption_button_selected);
		mEncryptionLockButton.setTextColor(getResources().getColor(R.color.white));

		mBasicLockButton.setBackgroundResource(R.drawable.lock_type_basic_button_unselected);
		mBasicLockButton.setTextColor(getResources().getColor(R.color.text_dark_grey));

		mCheckboxes.setVisibility(View.INVISIBLE);
	}

	// checkbox relationship: if unchecking remembered password should turn off
	// auto lock and
	// turning on auto lock should check remember password
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

		// Check which checkbox was clicked
		switch (view.getId()) {
		// Together these branches keep auto lock from being checked while remember password is
		// unchecked; saveState stores both states.
		case R.id.remember_password:
			if (!checked) {
				if (mAutoLockJournal.isChecked()) {
					mAutoLockJournal.setChecked(false);
				}
			}
			break;
		case R.id.auto_lock:
			if (checked) {
				if (!mRememberPassword.isChecked()) {
					mRememberPassword.setChecked(true);
				}
			}
			break;
		}
	}

	private void startLockJournal() {

		BackgroundExecutor.run(() -> {
				mLockSuccess = false;

				// For encryption, the checks run in order: connection, auto sync, passwords, then
				// the server call. For basic, the passwords are checked and then saved locally.
				// Any error result skips onSuccess and goes to onError with its message.
				if (mEncrypt) {
					// Encryption lock needs a connection and auto sync
					if (!Utils.isOnline(JournalLock.this)) {
						return BackgroundExecutor.Result.error(getString(R.string.encryption_lock_offline));
					}
					if (!getApp().getAutoSyncEnabled()) {
						return BackgroundExecutor.Result.error(getString(R.string.feature_requires_auto_sync));
					}
					if (!checkPasswords()) {
						// Falls back to the generic locking error when no specific message was
						// set.
						return BackgroundExecutor.Result.error(mLockErrorMsg == null ? getString(R.string.error_locking_journal) : mLockErrorMsg);
					}
					lockEncrypted();
				} else {
					if (!checkPasswords()) {
						return BackgroundExecutor.Result.error(mLockErrorMsg == null ? getString(R.string.error_locking_journal) : mLockErrorMsg);
					}
					if (!saveState()) {
						return BackgroundExecutor.Result.error(getString(R.string.error_locking_journal));
					}
					mLockSuccess = true;
				}
				// The two-second wait happens only after a successful lock.
				if (mLockSuccess) {
					try {
						// Waits two seconds here, off the UI thread, before onSuccess tracks the
						// event and finishes.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// This is reached even when lockEncrypted failed. onSuccess then decides from
				// mLockSuccess, and a failed encrypted lock shows mLockErrorMsg as a toast.
				return BackgroundExecutor.Result.success(true);
		}, new BackgroundExecutor.Callback<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				// The dialog may already be null after onPause.
				if (!isFinishing()
						&& mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mLockSuccess) {
					getApp().setShowSyncDialog(false);
					try {
						JSONObject params = new JSONObject();
						params.put("lock_type",
								mEncrypt ? "encryption" : "basic");
						getApp().trackMixpanelEvent("Journal Locked", params);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reports the lock to the calling activity before closing.
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(JournalLock.this,
							Html.fromHtml(mLockErrorMsg),
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(String error) {
				if (!isFinishing()
						&& mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(JournalLock.this,
						Html.fromHtml(error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Method for encrypting. This executes API calls so must not be performed on UI thread.
	 */
	private void lockEncrypted() {
		try {
			Map<String, Object> journal = new HashMap<>();
			Map<String, Object> data = new HashMap<>();

			Cursor journalCursor = mDbHelper.fetchJournal(mRowId);
			// The server request is addressed by the journal's remoteId, not by the local row id.
			long remoteId = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("remoteId"));
			journalCursor.close();

			journal.put("lock", "true");
			journal.put("plain_password", mPasswordText.getText()
					.toString());
			journal.put("retype_password", mConfirmPasswordText.getText()
					.toString());
			journal.put("password_hint", mHint.getText().toString());
			// The request sends "encrypt", while the tracking event in onSuccess uses
			// "encryption".
			journal.put("lock_type", "encrypt");

			// The fields are nested under a "journal" key in the request body.
			data.put("journal", journal);

			Call<ResponseBody> call = getJournalService().updateJournal(remoteId, data);

			// Raises TalteriaException on a non-2xx status or a null body; the catch below handles
			// it.
			String responseBody = executeJournalRequest(call);

			JournalResponse journalResponse = new Gson().fromJson(responseBody, JournalResponse.class);

			if (journalResponse.isSuccess()) {
				JournalResponse.Journal updatedJournal = journalResponse.getJournal();
				// Carries the local row id into the update so the server's journal is written with
				// this row's id.
				updatedJournal.setLocalId(mRowId);
				mDbHelper.insertOrUpdateRemoteJournal(updatedJournal);

				mLockSuccess = true;
			} else {
				mLockErrorMsg = journalResponse.getErrorMessage();
			}
		} catch (TalteriaException | IOException e) {
			mLockErrorMsg = getString(R.string.problem_locking_journal);
		}
	}

	private boolean checkPasswords() {

		boolean match = false;

		// The checks run in order and the first failure sets mLockErrorMsg. For example, password
		// "abcdef", confirm "abcdef" and hint "abcdef" pass the length, match and non-empty
		// checks, then fail because the hint equals the password.
		if (mLockWithStoredPassword) {
			match = true;
		} else {
			String password = mPasswordText.getText().toString();
			String confirm = mConfirmPasswordText.getText().toString();
			String hint = mHint.getText().toString();
			if (password.length() < 6) {
				mLockErrorMsg = getString(R.string.password_should_be_6_char);
			} else if (!password.equals(confirm)) {
				mLockErrorMsg = getString(R.string.passwords_do_not_match);
			} else if (hint.length() <= 0) {
				mLockErrorMsg = getString(R.string.hint_must_be_provided_for_locking_journals);
			} else if (hint.equals(password)) {
				mLockErrorMsg = getString(R.string.hint_must_be_different);
			} else {
				match = true;
			}
		}

		return match;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable Long to match the getSerializable read in onCreate.
		outState.putSerializable("journalId", mRowId);
	}

	/**
	 * Basic lock. It either reuses the journal's stored password or stores a BCrypt hash of the
	 * new password, made with BCrypt's default cost factor, together with the hint and both
	 * checkbox states.
	 */
	private boolean saveState() {
		boolean result = false;

		if (mLockWithStoredPassword) {
			// This path passes neither a hash nor the checkbox states.
			result = mDbHelper.lockJournalWithStoredPassword(mRowId);
		} else {
			String password = mPasswordText.getText().toString();
			String hint = mHint.getText().toString();
			// gensalt makes a new random salt on each call, so the same password hashes
			// differently each time.
			String hashedPass = BCrypt.hashpw(password, BCrypt.gensalt());
			// mEncrypt is false here, because saveState runs only in the basic branch.
			result = mDbHelper .lockJournal(mRowId, hashedPass, hint, mEncrypt,
					mRememberPassword.isChecked(), mAutoLockJournal.isChecked());
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mDbHelper != null) {
		// Closes the helper opened in onCreate.
		mDbHelper.close();
        }
	}

	private void startOnlineCheck() {
		// The encryption button is highlighted right away and reverted in onError. mEncrypt stays
		// false until the check succeeds.
		setLockTypeButtonsEncryption();

		BackgroundExecutor.run(() -> {
				if (Utils.isOnline(getApplicationContext())) {
					return BackgroundExecutor.Result.success(true);
				}
				return BackgroundExecutor.Result.error(getString(R.string.encryption_lock_offline));
		}, new BackgroundExecutor.Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				mEncrypt = true;
				// The server needs the typed password, so a stored one cannot be reused: the
				// password fields are shown as "change autolock settings" shows them.
				if (mLockWithStoredPassword) {
					mChangeAutolockSettings.performClick();
				}
			}
			@Override
			public void onError(String error) {
	            // Returns the buttons to basic; mEncrypt was never set on this path.
	            setLockTypeButtonsBasic();

				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private JournalService journalService;
	private JournalService getJournalService() {
		// Created on first use and cached for the life of the activity.
		if (journalService == null) {
			journalService = RetrofitFactory.getInstance().create(JournalService.class);
		}
		return journalService;
	}

	/**
	 * Runs the call synchronously, so it must be called off the UI thread. Returns the body as
	 * text and always closes it. A non-2xx status or a null body raises TalteriaException.
	 */
	private String executeJournalRequest(Call<ResponseBody> apiCall) throws IOException, TalteriaException {
		Response<ResponseBody> apiResponse = apiCall.execute();
		ResponseBody apiResponseBody = apiResponse.body();

		if (apiResponse.isSuccessful() && apiResponseBody != null) {
			try {
				// Reads the whole body into a String before the finally block closes it.
				return apiResponseBody.string();
			} finally {
				apiResponseBody.close();
			}
		} else {
			throw new TalteriaException();
		}
	}
}
