/*
 * Lets the user email one journal entry to comma-separated recipients with an optional message.
 * onCreate reads the entry and journal ids from the intent extras or from saved state, and falls
 * back to the stored title when none was passed. It offers contact email addresses for
 * autocompletion once the contacts permission is held. The share button shows a progress dialog
 * and starts a background task; shareEntryOnline posts the form to the entry service and records
 * the outcome in mShareSuccess and mShareErrorMsg, which the task reads to pick a success or error
 * result. On success the returned entry is written to the local database and the screen finishes
 * with RESULT_OK.
 */
package com.talteria.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.EntryService;
import com.talteria.android.webservice.EntryResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class EntryShare extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the contacts
	 * request made in retrieveContacts.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	
	private Long mLocalJournalId;
	private Long mRowId;
	private String mReferrer;
	private String mEntryName;
	/**
	 * Outcome fields written by shareEntryOnline and read by the task in startShareEntry right
	 * after that call returns; a null mShareErrorMsg makes the task fall back to the generic
	 * sharing message.
	 */
	private boolean mShareSuccess;
	private String mShareErrorMsg;
	private TalteriaDbAdapter mDbHelper;
	private EntryService entryService;
	private ProgressDialog mProgressDialog;
	private EditText mMessageText;
	private MultiAutoCompleteTextView mRecipientsText;
	private Button mShareButton;
	/**
	 * Tab index received with the entry, passed back as currentTab by up navigation and saved in
	 * onPause and onSaveInstanceState.
	 */
	private int mLastTabIndex;

	@Override
	public void onTaskPreExecute() { }

	@Override
	public void onTaskComplete(Boolean success) {
		// A true result stamps the current time as the app's last sync time; a false one leaves it
		// unchanged.
		if (success) {
			getApp().setLastSyncTime(System.currentTimeMillis());			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up db service
		mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
		mDbHelper.open();

		setContentView(R.layout.entry_share);

		// app bar stuff
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		// set up form fields
		mMessageText = findViewById(R.id.entry_share_message);
		mShareButton = findViewById(R.id.share_entry_button);
		mShareButton.setTypeface(getApp().getRobotoFont());
		mMessageText.setTypeface(getApp().getRobotoFont());

		// the extras for journal/entry
		Bundle extras = getIntent().getExtras();
		// Intent extras take priority, so saved state is read only when the intent carries no
		// extras; getLong returns 0 for a missing entryId or journalId extra.
		if (extras != null) {
			mReferrer = extras.getString("referrer");
			mRowId = extras.getLong("entryId");
			mLocalJournalId = extras.getLong("journalId");
			mEntryName = extras.getString("title");
			mLastTabIndex = extras.getInt("currentTab");
		} else if (savedInstanceState != null) {
			mReferrer = savedInstanceState.getString("referrer");
			mRowId = (Long) savedInstanceState.getSerializable("entryId");
			mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
			mEntryName = savedInstanceState.getString("title");
			mLastTabIndex = savedInstanceState.getInt("currentTab");
		}
		// An entry id of 0 skips the lookup and leaves the title null, so the screen title then
		// ends in "null".
		if (mEntryName == null && mRowId > 0) {
			// no title was passed in, read it from the stored entry
			Cursor entry = mDbHelper.fetchEntry(mRowId);
			mEntryName = entry.getString(entry.getColumnIndexOrThrow("title"));
			entry.close();
		}

		// add entry name to title
		setTitle(getString(R.string.share) + " " + mEntryName);

		// set up share button listener
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareEntry();	
			}
		});
		
		// set up recipients text field with autocompletion via contacts
		mRecipientsText = findViewById(R.id.entry_share_recipients);
		mRecipientsText.setTypeface(getApp().getRobotoFont());

		// Either loads addresses now or asks for the permission, in which case
		// onRequestPermissionsResult loads them once it is granted.
		retrieveContacts();
	}
	
	private void retrieveContacts() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // request permission to retrieve contacts
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            loadContactEmails();
        }
	}

    // get all emails for user's contacts
    private void loadContactEmails() {
        ArrayList<String> contacts = new ArrayList<>();
        // This query runs on the calling thread, which is the UI thread
        // here. Each email row adds one suggestion, so a contact with two addresses adds two
        // entries and duplicates are kept.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,null,null, null);
        // A device without a contacts provider answers null.
        while (cursor != null && cursor.moveToNext()) {
            contacts.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
        }
        if (cursor != null) cursor.close();

        // populate email list
        String[] emails = new String[contacts.size()];
        contacts.toArray(emails);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);
        mRecipientsText.setAdapter(adapter);

        // Since MultiAutoCompleteTextView does not automatically separate strings that were selected from the
        // auto complete drop down, a token is required so the app knows what symbol to use to separate the emails
        mRecipientsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // A threshold of 1 shows suggestions as soon as one character of the current token is
        // typed.
        mRecipientsText.setThreshold(1);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // The should-sync flag is cleared before acting on the answer, in both the granted and
            // the denied case.
            getApp().setShouldSync(false);
            // This reads index 0 because exactly one permission is requested. An interrupted
            // request delivers an empty array, which counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContactEmails();
            } else {
                Toast toast = Toast.makeText(this, "Without this permission, you will not receive auto complete suggestions for your share via email recipients", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getApp().setShouldSync(false);
			// Rebuilds the referring screen from mReferrer and hands back the journal, entry and
			// tab; CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen in the
			// task instead of stacking a new one on top.
			Intent i = new Intent(this, Utils.getReferringContext(mReferrer));
			i.putExtra("journalId", mLocalJournalId);
			i.putExtra("entryId", mRowId);
			i.putExtra("currentTab", mLastTabIndex);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The system back button clicked
	 */
	@Override
	public void onBackPressed() {
		// Clears the should-sync flag before the normal back handling, as the up button does.
		getApp().setShouldSync(false);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.autoSyncOnResume(this, this);
	}  
	
	private void shareEntry() {
		// Indeterminate progress dialog with no title; both callbacks in startShareEntry dismiss
		// it if it is still showing.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.sharing), true);
		startShareEntry();
	}
	
	private void startShareEntry() {
		BackgroundExecutor.run(() -> {
			// Checks run in order, offline first and then disabled auto sync, each giving its own
			// message without any network call.
			if (!Utils.isOnline(this)) {
				return BackgroundExecutor.Result.error(getString(R.string.entry_share_offline));
			} else if (!getApp().getAutoSyncEnabled()) {
				return BackgroundExecutor.Result.error(getString(R.string.feature_requires_auto_sync));
			} else {
				//get from network
				shareEntryOnline();
				// shareEntryOnline returns nothing, so its outcome is taken from the two fields it
				// sets.
				if (mShareSuccess) {
					return BackgroundExecutor.Result.success(Boolean.TRUE);
				} else {
					String errorMsg = mShareErrorMsg;
					if (errorMsg == null) {
						errorMsg = getString(R.string.problem_sharing_entry);
					}
					return BackgroundExecutor.Result.error(errorMsg);
				}
			}
		}, new BackgroundExecutor.Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				getApp().setShowSyncDialog(false);
				// RESULT_OK tells a caller that started this screen for a result that the share
				// went through.
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onError(String errorMessage) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Html.fromHtml renders any markup in the message, which can be the server's own
				// error text from shareEntryOnline.
				Toast toast = Toast.makeText(EntryShare.this, Html.fromHtml(errorMessage), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	private void shareEntryOnline() {
		try {
			Map<String, Object> params = new HashMap<>();
			EntryResponse entryResponse;
			Cursor cursor;
			// get journal and entry ids
			cursor = mDbHelper.fetchEntry(mRowId);
			// Remote ids address the server call; the local journal id and mRowId are copied onto
			// the returned entry before it is stored.
			long remoteJournalId = cursor.getLong(cursor.getColumnIndexOrThrow("journalId"));
			long localJournalId = cursor.getLong(cursor.getColumnIndexOrThrow("localJournalId"));
			long remoteEntryId = cursor.getLong(cursor.getColumnIndexOrThrow("remoteId"));

			// structure form data
			params.put("share_recipients", mRecipientsText.getText().toString());
			params.put("share_message", mMessageText.getText().toString());

			// clean up
			cursor.close();

			// execute call
			String entryResponseString = executeEntryRequest(
					getEntryService().shareEntryViaEmail(remoteJournalId, remoteEntryId, params)
			);
			// The body is parsed as an EntryResponse; its success flag decides between keeping the
			// server's error message and storing the returned entry.
			entryResponse = new Gson().fromJson(entryResponseString, EntryResponse.class);

			// handle response
			if (!entryResponse.isSuccess()) {
				mShareErrorMsg = entryResponse.getErrorMessage();
			} else {
				EntryResponse.Entry remoteEntry = entryResponse.getEntry();

				// give the returned entry its local ids before inserting
				remoteEntry.setLocalJournalId(localJournalId);
				remoteEntry.setLocalId(mRowId);
				mDbHelper.insertOrUpdateRemoteEntry(remoteEntry);
				mShareSuccess = true;
				// A failure while building the analytics event is only printed, so the share still
				// counts as successful.
				try {
					JSONObject jsonMix = new JSONObject();
					jsonMix.put("type", "email");
					getApp().trackMixpanelEvent("Entry Shared", jsonMix);
				} catch (JSONException j) { j.printStackTrace(); }
			}
		} catch (TalteriaException | IOException ex) {
			mShareErrorMsg = getString(R.string.problem_sharing_entry);
		}
	}

	private EntryService getEntryService() {
		// Created on first use and reused for any later share from this screen.
		if (entryService == null) {
			entryService = RetrofitFactory.getInstance().create(EntryService.class);
		}
		return entryService;
	}

	private String executeEntryRequest(Call<ResponseBody> call) throws IOException, TalteriaException {
		Response<ResponseBody> response = call.execute();
		ResponseBody body = response.body();
		// A non-2xx status or a missing body is turned into TalteriaException. shareEntryOnline then
		// maps it to the same generic message it uses for IO failures.
		if (!response.isSuccessful() || body == null) {
			throw new TalteriaException();
		}
		try {
			// Reads the whole body into a string; the finally block closes the body even when
			// reading throws.
			return body.string();
		} finally {
			body.close();
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("referrer", mReferrer);
		// The title is not saved, so on a restore from this bundle onCreate reads it from the
		// stored entry.
		outState.putLong("entryId", mRowId);
		outState.putLong("journalId", mLocalJournalId);
		outState.putInt("currentTab", mLastTabIndex);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// update app context
		getApp().setReferrer(mReferrer);
		getApp().setLastJournalId(mLocalJournalId);
		getApp().setLastEntryId(mRowId);
		getApp().setLastTab(mLastTabIndex);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		if (null != mDbHelper) {
			mDbHelper.close();
		}
	}
}
