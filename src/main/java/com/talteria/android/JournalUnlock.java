/*
 * Shows a locked journal's cover, name, password hint and lock settings, then unlocks it. A plain
 * journal is unlocked by checking the typed password against the stored bcrypt hash. An encrypted
 * journal skips the password and goes straight to the database helper once the device is online
 * and auto-sync is on. onCreate loads the journal row into a cursor that passwordValid and
 * populateHint read later, and starts a background cover load unless the cover is one of four
 * built-in colours. The button shows a progress dialog and runs the unlock on BackgroundExecutor.
 * Its callbacks dismiss that dialog, then either finish with RESULT_OK or show an error dialog or
 * toast.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.JournalService;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The AsyncTaskCompleteListener side is used by Utils.autoSyncOnResume, which onResume passes this
 * activity to as the listener.
 */
public class JournalUnlock extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {

	private TalteriaDbAdapter mDbHelper;
	
	private EditText mPassword;
	private Cursor mJournalCursor;
	private Bitmap mImage;
	private ImageView mJournalCover;
	private TextView mJournalCoverName;
	private String mFilename;
	private Button mUnlockBtn;
	private ProgressDialog mProgressDialog;
	private AlertDialog mDialog;
	private TextView mRememberPasswordText;
	private TextView mAutoLockText;

	private Long mRowId;
	private String mName;

	private boolean mEncrypted;
	private boolean mRememberPassword;
	private boolean mAutoLock;

	/**
	 * Set on the background thread and read in onSuccess, so it must be reset at the start of each
	 * attempt.
	 */
	private boolean mUnlockSuccess;
	private String mUnlockErrorMsg;

	private JournalService journalService;
	
    @Override
    public void onTaskPreExecute() {
        // no-op
    }

    @Override
    public void onTaskComplete(Boolean success) {

        // Only a successful sync updates the application's last sync time; a failure leaves the
        // previous value.
        if (success) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = TalteriaDbAdapter.getInstance(this.getApplicationContext());
        mDbHelper.open();

        // Only SCREENLAYOUT_SIZE_LARGE matches; every other size class, including extra-large,
        // keeps the title feature.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        break;
		}

        setContentView(R.layout.journal_unlock);

		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The window width is capped at 636 dp. Example: 1280 px at 320 dpi gives dW = 1280 /
            // 2.0 = 640 dp, which is over the cap, so width = (int)(636 × 2.0 + 0.5) = 1272 px. On
            // narrower screens the window fills the width.
            float maxWidth = 636f;
            float dW = metrics.widthPixels / (metrics.densityDpi / 160f);
            if (dW > maxWidth) {
                lp.width = (int) (maxWidth * metrics.density + 0.5f);
            } else {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            getWindow().setAttributes(lp);
        }

        Typeface tf = Typefaces.get(this, "Roboto-Regular");
        
        mPassword = (EditText) findViewById(R.id.unlock_journal_pw);
        mPassword.setTypeface(tf);
        
        mUnlockBtn = (Button) findViewById(R.id.unlock_journal_button);
        mUnlockBtn.setTypeface(tf);

		mJournalCover = (ImageView) findViewById(R.id.journal_cover);
		mRememberPasswordText = (TextView) findViewById(R.id.remember_password_enabled);
		mAutoLockText = (TextView) findViewById(R.id.auto_locking_enabled);

        Bundle extras = getIntent().getExtras();
        // When extras exist, Bundle.getLong yields 0 for a missing key, so the saved-state
        // fallback below runs only when there are no extras at all.
        mRowId = (extras != null) ? extras.getLong("journalId") : null;
        if(mRowId == null && savedInstanceState != null) {
        	mRowId = (Long) savedInstanceState.getSerializable("journalId");
        }

        setTitle(R.string.enter_password);
        
        mJournalCursor = mDbHelper.fetchJournal(mRowId);
        // The activity manages this cursor, and onResume moves it back to the first row before
        // passwordValid and populateHint read columns from it.
        this.startManagingCursor(mJournalCursor);
        mEncrypted = mJournalCursor.getLong(mJournalCursor.getColumnIndexOrThrow("encrypted")) > 0;
        mRememberPassword = mJournalCursor.getLong(mJournalCursor.getColumnIndex("remember_password")) > 0;
        mAutoLock = mJournalCursor.getLong(mJournalCursor.getColumnIndex("auto")) > 0;
        mName = mJournalCursor.getString(mJournalCursor.getColumnIndexOrThrow("name"));

        mJournalCoverName = (TextView) findViewById(R.id.journal_cover_name);
		mJournalCoverName.setText(mName);

		Cursor jcCursor = mDbHelper.fetchJournalCoverForJournal(mRowId);
		// Four cover names map to bundled drawables. Any other name is treated as a custom cover
		// whose normalUrl (a web URL or a local file name) is loaded off the main thread.
		if (jcCursor.moveToFirst()) {
			String coverName = jcCursor.getString(jcCursor.getColumnIndex("name"));
			if (coverName.equals("red")) {
				mJournalCover.setBackgroundResource(R.drawable.jc_red);
			} else if (coverName.equals("blue")) {
				mJournalCover.setBackgroundResource(R.drawable.jc_blue);
			} else if (coverName.equals("green")) {
				mJournalCover.setBackgroundResource(R.drawable.jc_green);
			} else if (coverName.equals("orange")) {
				mJournalCover.setBackgroundResource(R.drawable.jc_orange);
			} else {
				mFilename = jcCursor.getString(jcCursor.getColumnIndex("normalUrl"));
				startLoadPhoto();
			}
		}

		if (jcCursor != null && !jcCursor.isClosed()) {
			jcCursor.close();
		}

        // Needs mJournalCursor to be set already, since the hint text comes from its password_hint
        // column.
        populateHint();

        if (mRememberPassword) {
        	mRememberPasswordText.setText(getResources().getString(R.string.enabled));
        	mRememberPasswordText.setTextColor(getResources().getColor(R.color.green));
        }
        
        if (mAutoLock) {
        	mAutoLockText.setText(getResources().getString(R.string.enabled));
        	mAutoLockText.setTextColor(getResources().getColor(R.color.green));
        }
        
        mUnlockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unlockJournal();
			}
        });
        
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(getWindow().getAttributes());
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        float maxWidth = 636f;
	        float dW = metrics.widthPixels / (metrics.densityDpi / 160f);
	        if (dW > maxWidth) {
	            lp.width = (int) (maxWidth * metrics.density + 0.5f);
	        } else {
	            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        }
	        getWindow().setAttributes(lp);
	        break;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			// Turns off the application's sync flag before leaving. The flags make an existing
			// JournalListActivity come to the front, clearing what is above it, instead of
			// stacking a new copy.
			getApp().setShouldSync(false);
			Intent i = new Intent(this, JournalListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// Back navigation clears the same sync flag as the up button.
		getApp().setShouldSync(false);
		super.onBackPressed();
	}

	private void unlockJournal() {
		// The dialog is dismissed by whichever callback startUnlockJournal's task reaches, unless
		// onPause has already dismissed it and set it to null.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.unlocking), true);
		startUnlockJournal();
	}

	private void startUnlockJournal() {

		BackgroundExecutor.run(() -> {

			// Runs on the executor's worker; returned errors go to onError as a toast, while
			// success(true) goes to onSuccess, which branches on mUnlockSuccess.
			mUnlockSuccess = false;

			if (mEncrypted) {
				// Encrypted journals need the network and auto-sync, checked in that order, so an
				// offline device gets the offline message even if auto-sync is off.
				if (!Utils.isOnline(this)) {
					return BackgroundExecutor.Result.error(getString(R.string.journal_encryption_unlock_offline));
				}

				if (!getApp().getAutoSyncEnabled()) {
					return BackgroundExecutor.Result.error(getString(R.string.feature_requires_auto_sync));
				}

				// A failure inside unlockEncrypted does not return an error. It sets
				// mUnlockErrorMsg and leaves mUnlockSuccess false, so the task still returns
				// success and onSuccess shows the error dialog instead of a toast.
				unlockEncrypted();
			} else {
				if (!passwordValid()) {
					// passwordValid sets mUnlockErrorMsg on both of its false paths, so its blank
					// or incorrect message is shown; the generic string is only a fallback.
					return BackgroundExecutor.Result.error(
							mUnlockErrorMsg != null ? mUnlockErrorMsg : getString(R.string.password_incorrect));
				}

				// For plain journals the password check must pass before saveState marks the
				// journal unlocked in the database.
				if (saveState()) {
					mUnlockSuccess = true;
				} else {
					return BackgroundExecutor.Result.error(getString(R.string.error_unlocking_journal));
				}
			}

			return BackgroundExecutor.Result.success(true);

		}, new BackgroundExecutor.Callback<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				// onPause sets mProgressDialog to null, so both the null check and isFinishing
				// keep a late callback from touching a dialog that is gone.
				if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mUnlockSuccess) {

					try {
						JSONObject payload = new JSONObject();
						// lock_type records which path ran: "encryption" for encrypted journals,
						// "basic" for password-checked ones.
						payload.put("lock_type", mEncrypted ? "encryption" : "basic");
						getApp().trackMixpanelEvent("Journal Unlocked", payload);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// These application flags are set before finish() so the screen returned to
					// can read them.
					getApp().setShowSyncDialog(false);
					getApp().setAfterJournalUnlock(true);

					setResult(RESULT_OK);
					finish();
				} else {

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.talteria_alert_dialog, null);
					// Builds the error dialog from a custom layout whose try-again button closes
					// it. mDialog is assigned below, before the dialog is shown, so it is never
					// null when clicked.
					AlertDialog.Builder builder = new AlertDialog.Builder(JournalUnlock.this);
					((TextView) layout.findViewById(R.id.message)).setText(mUnlockErrorMsg);
					((TextView) layout.findViewById(R.id.try_again_button)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});

					mDialog = builder.create();
					mDialog.setView(layout, 0, 0, 0, 0);
					mDialog.show();
				}

			}

			@Override
			public void onError(String error) {
				if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Error text is rendered as HTML, so strings with markup show formatted in the
				// toast.
				Toast.makeText(JournalUnlock.this, Html.fromHtml(error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void startLoadPhoto() {

		BackgroundExecutor.run(() -> {

			// Any filename containing "http" is downloaded and cached under its last path segment.
			// Anything else is resolved as a local image file and decoded with 800 and 800 passed
			// as size limits.
			if (mFilename.contains("http")) {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(mFilename);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// The stream is wrapped so that skip requests during decoding keep advancing
					// until done or end of stream.
					mImage = BitmapFactory.decodeStream(new FlushedInputStream(input));
					String filename = "";

					// The cache name is the last path segment before the query. Example:
					// ".../covers/a.jpg?v=2" gives "a.jpg".
					if (mFilename.contains("?")) {
						filename = mFilename.substring(
								mFilename.lastIndexOf('/', mFilename.indexOf('?')) + 1,
								mFilename.indexOf('?'));
					} else {
						filename = mFilename.substring(
								mFilename.lastIndexOf('/') + 1);
					}

					Utils.saveImage(mImage, filename, this);
				} catch (IOException e) {
					// On a download failure the image stays as it was; onError only dismisses any
					// progress dialog, so the cover keeps its default look.
					return BackgroundExecutor.Result.error("load_failed");
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			} else {
				mImage = Utils.decodeSampledBitmapFromFile(Utils.resolveLocalImageFile(this, mFilename).getAbsolutePath(), 800, 800);
			}

			return BackgroundExecutor.Result.success(true);

		}, new BackgroundExecutor.Callback<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				try {
					// If mImage is still null from a failed decode, the view is given null and
					// shows no image.
					mJournalCover.setImageBitmap(mImage);
				} catch (StaleDataException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void unlockEncrypted() {
		try {
			// Any exception from the helper is turned into the same generic message as a false
			// return, so this method never throws and leaves mUnlockSuccess false on failure.
			if (mDbHelper.unlockJournal(mRowId)) {
				mUnlockSuccess = true;
			} else {
				mUnlockErrorMsg = getString(R.string.error_unlocking_journal);
			}
		} catch (Exception e) {
			mUnlockErrorMsg = getString(R.string.error_unlocking_journal);
		}
	}
	
	private boolean passwordValid() {
		String password = mPassword.getText().toString();
		
		// An empty password fails before any database access, with its own message.
		if (password.length() == 0) {
			mUnlockErrorMsg = getString(R.string.blank_password_error);
			return false;
		}
		
		String hash = "";
		
		// The cursor is fetched again if it was closed, and again once more below if reading it
		// throws StaleDataException; a second failure propagates.
		if (mJournalCursor == null || mJournalCursor.isClosed()) {
			mJournalCursor = mDbHelper.fetchJournal(mRowId);
			startManagingCursor(mJournalCursor);
		}
		
		try {
			hash = mJournalCursor.getString(mJournalCursor.getColumnIndexOrThrow("password"));
		} catch (StaleDataException stale) {
			mJournalCursor = mDbHelper.fetchJournal(mRowId);
			startManagingCursor(mJournalCursor);
			hash = mJournalCursor.getString(mJournalCursor.getColumnIndexOrThrow("password"));
		}
		
		// checkpw hashes the typed password with the salt stored in the hash and compares the two.
		boolean valid = BCrypt.checkpw(password, hash);
		if (!valid) {
			mUnlockErrorMsg = getString(R.string.whoops_password_incorrect);
		}
		
		return valid;
	}

    protected EditText getPasswordField() {
        return mPassword;
    }
	
	private void populateHint() {
		if (mRowId != null) {
			// Appends the stored hint to the field's existing hint, e.g. "Password" and "blue"
			// become "Password: blue". If there is no hint set, the first part reads "null".
			mPassword.setHint(String.valueOf(mPassword.getHint()) + ": " +
					mJournalCursor.getString(mJournalCursor.getColumnIndexOrThrow("password_hint")));
		}
	}
	
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        // Loops until n bytes are skipped. When the wrapped stream skips 0, one byte is read
	        // instead; if that read hits end of stream, it stops and returns fewer than n.
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int b = read();
	                  if (b < 0) {
	                      break;
	                  } else {
	                      bytesSkipped = 1;
	                  }
	            }

	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The journal id is stored on every pause, even when the unlock never finished.
		getApp().setLastJournalId(mRowId);
		
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // Nulling the dialog tells pending callbacks there is nothing left to dismiss.
        mProgressDialog = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Puts the managed cursor back on the journal row, since later column reads do not move it
		// themselves.
		mJournalCursor.moveToFirst();
		Utils.autoSyncOnResume(this, this);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id that onCreate reads back when it gets no extras.
        outState.putSerializable("journalId", mRowId);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			// Closes the helper opened in onCreate.
			mDbHelper.close();
		}
	}

	private boolean saveState() {
		// Uses the same helper call as the encrypted path; it returns false when the database
		// update does not succeed.
		return mDbHelper.unlockJournal(mRowId);
	}

	private JournalService getJournalService() {
		// The service is created on first use and reused after that.
		if (journalService == null) {
			journalService = RetrofitFactory.getInstance().create(JournalService.class);
		}
		return journalService;
	}

	/**
	 * Returns the response body as text; an unsuccessful status or an empty body throws
	 * TalteriaException, and the body is always closed.
	 */
	private String executeJournalRequest(Call<ResponseBody> call) throws IOException, TalteriaException {
		Response<ResponseBody> response = call.execute();
		ResponseBody responseBody = response.body();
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
