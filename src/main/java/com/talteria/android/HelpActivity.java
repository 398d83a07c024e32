/*
 * Help screen that shows the app version and the user's email, both read from the application
 * object. It carries a navigation context (referrer, entry, journal, tab and photo ids) taken from
 * the launching intent or from saved state. It writes that context to the application on pause and
 * to the bundle on save. Up navigation uses the context to return to the referring screen.
 */
package com.talteria.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class HelpActivity extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
	private TextView mVersion;
	private TextView mVersionNumber;
	private TextView mLoginInfo;
	private TextView mUserEmail;
    private Long                mEntryRowId;
    private Long                mLocalJournalId;
    private int                 mLastTabIndex;
    private String              mReferrer;
    private Long				mPhotoId;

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
        setContentView(R.layout.help);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is used without a null check, so the theme must supply one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        setTitle(R.string.help);
        
         // Extras win over saved state; getLong and getInt give 0 for absent keys, so missing ids
         // and tab arrive as 0.
         Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mReferrer = extras.getString("referrer");
            mEntryRowId = extras.getLong("entryId");
            mLocalJournalId = extras.getLong("journalId");
            mLastTabIndex = extras.getInt("currentTab");
            mPhotoId = extras.getLong("photoId");
        } else if (savedInstanceState != null) {
            mReferrer = savedInstanceState.getString("referrer");
            mEntryRowId = savedInstanceState.getLong("entryId");
            mLocalJournalId = savedInstanceState.getLong("journalId");
            mLastTabIndex = savedInstanceState.getInt("currentTab");
            mPhotoId = savedInstanceState.getLong("photoId");
        }

        
        (mVersion = (TextView) findViewById(R.id.app_version)).setTypeface(getApp().getRobotoFont());
        (mVersionNumber = (TextView) findViewById(R.id.version_number)).setTypeface(getApp().getRobotoFont());
        // The version text and display email come from the application object rather than from the
        // intent.
        mVersionNumber.setText(getApp().getAppVersion());
        (mLoginInfo = (TextView) findViewById(R.id.login_info)).setTypeface(getApp().getRobotoFont());
        (mUserEmail = (TextView) findViewById(R.id.user_email)).setTypeface(getApp().getRobotoFont());
        mUserEmail.setText(getApp().getUserEmailForDisplay());

    }
    
    /**
     * Back clears the show-sync-dialog flag before the default handling closes the screen.
     */
    @Override
	public void onBackPressed() {
		((TalteriaApplication)getApplication()).setShowSyncDialog(false);
		super.onBackPressed();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			((TalteriaApplication)getApplication()).setShowSyncDialog(false);
                // Up opens the screen named by mReferrer and passes back the entry, journal, tab
                // and photo values; CLEAR_TOP with SINGLE_TOP reuses an instance of that screen
                // already in the task and drops the ones above it, instead of stacking a new one.
                Intent intent = new Intent(this,Utils.getReferringContext(mReferrer));
                intent.putExtra("journalId", mLocalJournalId);
                intent.putExtra("entryId", mEntryRowId); 
                intent.putExtra("currentTab", mLastTabIndex);
                intent.putExtra("photoId", mPhotoId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent); 
                // Returning true marks Up as handled, so the default handling is skipped.
                return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
    	}
    }
    
    
    @Override
    protected void onPause() {
        // Each pause stores the full navigation context in the application, alongside what
        // onSaveInstanceState writes to the bundle.
        super.onPause();
        ((TalteriaApplication)getApplication()).setLastEntryId(mEntryRowId);
        ((TalteriaApplication)getApplication()).setLastJournalId(mLocalJournalId);
        ((TalteriaApplication)getApplication()).setLastTab(mLastTabIndex);
        ((TalteriaApplication)getApplication()).setReferrer(mReferrer);
        ((TalteriaApplication)getApplication()).setLastPhotoId(mPhotoId);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        Utils.autoSyncOnResume(HelpActivity.this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values are read back in onCreate only when the intent has no extras.
        outState.putString("referrer", mReferrer);
        outState.putLong("entryId", mEntryRowId);
        outState.putLong("journalId", mLocalJournalId);
        outState.putInt("currentTab", mLastTabIndex);
        outState.putLong("photoId", mPhotoId);        
    }

}
