package com.talteria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

/**
 * Activity that shows the tags of an entry and lets the user
 * add new or existing tags to it and remove them
 */
public class EntryTagsActivity extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {

	private ProgressDialog mProgressDialog;
	
    private TalteriaDbAdapter mDbHelper;
    private FlowLayout mEntryTagsLayout;
    private Cursor mJournalTagsCursor;
    
    GridView mGridView;
    private EditText mNewTagText;
	FlowLayout mMatchingTagsLayout;
	ScrollView mNewTagOptions;
	TextView mNewTagPill;
    
    private long mLocalJournalId, mLocalEntryId, mRemoteEntryId;
    private String mReferrer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!getResources().getBoolean(R.bool.isLargeScreen)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.entry_tags_grid);
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle(R.string.tags);
        
        mGridView = (GridView) findViewById(R.id.entry_tags_gridview);
        mNewTagOptions = (ScrollView) findViewById(R.id.new_tag_options);
        mNewTagPill = (TextView) findViewById(R.id.new_tag_pill);
        mNewTagPill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewTag(((TextView)v).getText().toString());
			}
        });
        mMatchingTagsLayout = (FlowLayout) findViewById(R.id.matching_tags_layout);
		
        mDbHelper = TalteriaDbAdapter.getInstance(this.getApplicationContext());
        mDbHelper.open();
 
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
	        mReferrer = extras.getString("referrer");
	        // -1 marks a missing entry id.
	        mLocalEntryId = extras.getLong("entryId", -1);
        	mLocalJournalId = extras.getLong("journalId");
        	
        } else if (savedInstanceState != null) {
	        mReferrer = savedInstanceState.getString("referrer");
	        mLocalEntryId = savedInstanceState.getLong("entryId", -1);
        	// A long stored with putLong is read back through getSerializable, so it arrives boxed
        	// and is cast to Long.
        	mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
        }
        
        mEntryTagsLayout = (FlowLayout) findViewById(R.id.entry_tags_layout);
        ScrollViewWithMaxHeight scrollWrapper = (ScrollViewWithMaxHeight) findViewById(R.id.entry_tags_layout_scroll_wrapper);
		int heightDp = 130; // Height in dp
		// Converts the 130 dp cap to pixels for this screen, for example 390 px at density 3.0.
		int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
		scrollWrapper.setMaxHeight(heightPx);
 
        mNewTagText = (EditText) findViewById(R.id.new_tag);
        mNewTagText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	if(actionId == EditorInfo.IME_ACTION_GO){
	        		String newTagName = v.getText().toString();
	        		// Blank input shows a toast and returns false, so the key event is not
	        		// consumed.
	        		if(newTagName != null && !newTagName.isEmpty()){
	        			
	        			//The tag name is valid, add it
	        			addNewTag(newTagName);
	        			return true;
	        		} else {
	        			Toast.makeText(EntryTagsActivity.this, "Please add a name for your tag", Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	return false;
	        }                
        });
        
        mNewTagText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// While text is present the grid is swapped for live search results and a pill
				// that creates the typed text as a new tag.
				if(s.length() != 0){
					mGridView.setVisibility(View.GONE);
					mNewTagOptions.setVisibility(View.VISIBLE);
					mNewTagPill.setText(s);
					
					//Fill the search results
					mMatchingTagsLayout.removeAllViews();
					// The wildcards are added before escaping, so the whole pattern becomes one
					// quoted SQL literal that searchTagsByName receives already quoted.
					String likeName = DatabaseUtils.sqlEscapeString("%" + s + "%");
					Cursor tagCursor = mDbHelper.searchTagsByName(likeName);
					if(tagCursor.moveToFirst()){
						//We have matches
						while(!tagCursor.isAfterLast()){
							//We are not at the end, add a tag row
							LayoutInflater inflater = (LayoutInflater) EntryTagsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout tagMatch = (LinearLayout) inflater.inflate(R.layout.tag_for_list_inactive, null);
							// Each match row keeps its tag id as its view tag for the click
							// handler.
							tagMatch.setTag(tagCursor.getLong(tagCursor.getColumnIndexOrThrow("_id")));
							TextView newTagView = (TextView) tagMatch.findViewById(R.id.tag_name);
							newTagView.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("name")));
							
							tagMatch.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Long tagId = (Long) v.getTag();
									handleAddExistingTagById(tagId);
								}
							});
							//Add the view to the flow layout
							tagMatch.setLayoutParams(new FlowLayout.LayoutParams(8,8));
							mMatchingTagsLayout.addView(tagMatch);
							tagCursor.moveToNext();
						}
					}
					tagCursor.close();
				} else {
					//The entry has no length, show the non-match view
					mGridView.setVisibility(View.VISIBLE);
					mNewTagOptions.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        });
        
        
        Cursor entryCursor = mDbHelper.fetchEntry(mLocalEntryId);
        if (entryCursor.moveToFirst()) {
        	// remoteId stays 0 when the entry row is missing; the add methods check for 0 and look
        	// it up again.
        	mRemoteEntryId = entryCursor.getLong(entryCursor.getColumnIndex("remoteId"));
        }
        entryCursor.close();
        
        fillData();
    }
    
    protected void fillData() {
    	fillEntryTags();
    	fillTagsList();
    } 
    
    /**
     * NOTE: The tags displayed are the ones already added to the entry
     */
    protected void fillEntryTags(){
    	mEntryTagsLayout.removeAllViews();
    	Cursor tagCursor = mDbHelper.fetchTagsForEntry(mLocalEntryId);
    	if(tagCursor.moveToFirst()){
    		//Entry has some tags, add them
			while(!tagCursor.isAfterLast()){
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout newTag = (LinearLayout) inflater.inflate(R.layout.tag_for_entry, null);
				// The tag id sits on the row, and the remove button reaches it through its parent,
				// so the button must stay a direct child of the LinearLayout.
				newTag.setTag(tagCursor.getLong(tagCursor.getColumnIndexOrThrow("_id")));
				TextView newTagView = (TextView) newTag.findViewById(R.id.tag_name);
				newTagView.setText(tagCursor.getString(tagCursor.getColumnIndexOrThrow("name")));
				TextView tagRemove = (TextView) newTag.findViewById(R.id.tag_remove);
				tagRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = (LinearLayout) v.getParent();
						Long tagId = (Long) parent.getTag();
						removeTagFromEntry(tagId);
					}
				});
				
				//Add the view to the flow layout
				newTag.setLayoutParams(new FlowLayout.LayoutParams(8,8));
				mEntryTagsLayout.addView(newTag);
				tagCursor.moveToNext();
			}
    	}
    	tagCursor.close();	
    }
    
    protected void removeTagFromEntry(long tagId){
    	// Cleanup only runs when the entry link was actually removed: first the journal link goes
    	// once no entry in the journal uses the tag, then the tag itself once no entry uses it at
    	// all.
    	if(mDbHelper.removeTagFromEntry(tagId, mLocalEntryId)){
    		//If there are no other entries associated with this tag for this journal, remove it
    		if(mDbHelper.countEntriesInJournalForTag(tagId, mLocalJournalId) == 0){
    			mDbHelper.removeTagFromJournal(tagId, mLocalJournalId);
    			
    			//If there are no other entries for this tag at all
    			//Delete the tag for the user
        		if(mDbHelper.countEntriesForTag(tagId) == 0){
        			mDbHelper.deleteTag(tagId);
        		}
    		}
    	}
    	fillData();
    }
    
    protected void fillTagsList(){
        // The grid lists all of the user's tags, and the adapter marks the ones already on this
        // entry.
        mJournalTagsCursor = mDbHelper.fetchTagsForUser();
        startManagingCursor(mJournalTagsCursor);

        String[] from = new String[] { "name" };
        int[] to = new int[] { R.id.tag_name };

        @SuppressWarnings("deprecation")
		ListAdapter tags = new EntryTagSqlCursorAdapter(this, R.layout.tag_for_list_active, mJournalTagsCursor, from, to, mLocalEntryId);
        mGridView.setAdapter(tags);
    }
    
    /**
     * Indicates the user tapped on a tag that is not yet attached
     * to the entry
     * Add a link to the entry
     * @param position The index of the tag within the tags cursor
     */
	public void handleAddExistingTag(int position){
		//If we have been disassociated with the global copy of the tags
		//We need to re-get an updated copy
		if(mJournalTagsCursor == null || mJournalTagsCursor.isClosed()){
			mJournalTagsCursor = mDbHelper.fetchTagsForJournal(mLocalJournalId);
			startManagingCursor(mJournalTagsCursor);
		}
		mJournalTagsCursor.moveToPosition(position);
		long tagId = mJournalTagsCursor.getLong(mJournalTagsCursor.getColumnIndex("_id"));
		
		//If the journal isn't associated with this tag yet
		//associate it
		if(!mDbHelper.doesJournalHaveTag(mLocalJournalId, tagId)){
			mDbHelper.addTagToJournal(tagId, mLocalJournalId);
		}
		
		// look up the remote id of the entry if it is not known yet
		if (mRemoteEntryId == 0L) {
			Cursor entryCursor = mDbHelper.fetchEntry(mLocalEntryId);
	        if (entryCursor.moveToFirst()) {
	        	mRemoteEntryId = entryCursor.getLong(entryCursor.getColumnIndex("remoteId"));
	        }
	        entryCursor.close();
		}
        
		//if this tag isn't already associated with this entry
		//associate it
        if(!mDbHelper.doesEntryHaveTag(mLocalEntryId, tagId)){
        	mDbHelper.addTagToEntry(tagId, mLocalJournalId, mLocalEntryId, mRemoteEntryId);
        }
        
        fillData();
	}
	
	public void handleAddExistingTagById(long tagId){
		// The tag does already exist
		//Associate the existing global tag to the journal locally
		if(!mDbHelper.doesJournalHaveTag(mLocalJournalId, tagId)){
			mDbHelper.addTagToJournal(tagId, mLocalJournalId);
		}
		
		// get the remote id from our local ids
		if (mRemoteEntryId == 0L) {
			Cursor entryCursor = mDbHelper.fetchEntry(mLocalEntryId);
	        if (entryCursor.moveToFirst()) {
	        	mRemoteEntryId = entryCursor.getLong(entryCursor.getColumnIndex("remoteId"));
	        }
	        entryCursor.close();
		}
		
		//Associate this tag to the entry locally
        if(!mDbHelper.doesEntryHaveTag(mLocalEntryId, tagId)){
        	mDbHelper.addTagToEntry(tagId, mLocalJournalId, mLocalEntryId, mRemoteEntryId);
        }
		
		// Clearing the text fires onTextChanged with length 0, which brings the grid back.
		mNewTagText.setText("");
		fillData();
	}
	
	public void addNewTag(String tag){
		long tagId = mDbHelper.findOrAddTagByName(tag);
		
		//If the journal isn't associated with this tag yet
		//associate it
		if(!mDbHelper.doesJournalHaveTag(mLocalJournalId, tagId)){
			mDbHelper.addTagToJournal(tagId, mLocalJournalId);
		}
		
		// look up the remote id of the entry if it is not known yet
		if (mRemoteEntryId == 0L) {
			Cursor entryCursor = mDbHelper.fetchEntry(mLocalEntryId);
	        if (entryCursor.moveToFirst()) {
	        	mRemoteEntryId = entryCursor.getLong(entryCursor.getColumnIndex("remoteId"));
	        }
	        entryCursor.close();
		}
        
        //if this tag isn't already associated with this entry
        //associate it
        if(!mDbHelper.doesEntryHaveTag(mLocalEntryId, tagId)){
        	mDbHelper.addTagToEntry(tagId, mLocalJournalId, mLocalEntryId, mRemoteEntryId);
        }
        
        mNewTagText.setText("");
        fillData();
	}

    
	@Override
	public void onTaskPreExecute() {}
    
	@Override
	public void onTaskComplete(Boolean result) {
		// Refreshes only after a successful sync and while the helper is open, since onDestroy
		// closes it.
		if (result) {
	        if ((mDbHelper != null) && mDbHelper.isOpen()) {

	        	fillData();
	        }
			getApp().setLastSyncTime(System.currentTimeMillis());
		}
		updateLocalValues();
	}
	
	private void updateLocalValues() {
        long localId;
		boolean isDeleted, isLocked;
		// No journal is checked until a positive id has been set.
		if ((mDbHelper == null) || !mDbHelper.isOpen() || !(mLocalJournalId > 0)) {return;}
        Cursor journalCursor = mDbHelper.fetchJournal(mLocalJournalId);
        isLocked = isDeleted = false;
		if (journalCursor.moveToFirst()) {
        	localId = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("_id"));
        	mLocalJournalId = localId;
			long locked = journalCursor.getLong(journalCursor.getColumnIndexOrThrow("locked"));
			isLocked = (locked > 0); 
			
			String status = journalCursor.getString(journalCursor.getColumnIndexOrThrow("status"));
			// A journal that is locked or marked DEL after a sync closes this screen and returns
			// to the journal list with sync turned off.
			isDeleted = status.equals("DEL");
		}
        journalCursor.close();
		if (isDeleted || isLocked) {
			getApp().setShouldSync(false);
			Intent i = new Intent(this, JournalListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(i);
	        finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getApp().setShouldSync(false);
		switch (item.getItemId()) {
			case android.R.id.home:
		        setResult(RESULT_OK);
		        finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    	fillData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("referrer", mReferrer);
        outState.putLong("entryId", mLocalEntryId);
        // Saved with putLong; onCreate reads it back through getSerializable.
        outState.putLong("journalId", mLocalJournalId);
    }

	@Override
    public void onPause() {
        super.onPause();
        // Passing the ids to the app lets it reopen this entry and journal later.
        getApp().setReferrer(mReferrer);
        getApp().setLastJournalId(mLocalJournalId);
        getApp().setLastEntryId(mLocalEntryId);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, since tags may have changed elsewhere.
        fillData();
		Utils.autoSyncOnResume(this, this);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mDbHelper != null) {
        	mDbHelper.close();
        }
    }
}
