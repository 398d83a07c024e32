/*
 * Shows one journal's entries as a list fragment whose first row is a synthetic "New Entry" item
 * with id -1, built by merging a one-row MatrixCursor in front of the database cursor. A search
 * mode replaces the list with a flow of the journal's tags. Tapping a tag or submitting text
 * rebuilds the adapter with a filtered cursor, and collapsing search reloads the full list. Row
 * clicks, the menu's new-entry item and the contextual actions in performAction all report through
 * the host's OnEntrySelectedListener. The share dialog stores the chosen entry's ids in fields
 * that the background public-link requests read, and those requests report back through success
 * flags and error-message fields that their callbacks then act on.
 */
package com.talteria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.glide.RoundTopCornersTransformation;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.android.network.api.EntryService;

import java.io.File;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The host must be an EntriesActivity (cast in onCreateView and onResume), an AppCompatActivity
 * with a support action bar, and an OnEntrySelectedListener (checked in onAttach).
 */
public class EntryListActivity extends ListFragment {

	/**
	 * Shared adapter instance taken from the application context; opened in onCreateView and
	 * closed in onDestroy.
	 */
	private TalteriaDbAdapter mDbHelper;
	private ProgressDialog mProgressDialog;
	/**
	 * Cursor behind the adapter currently shown; performAction reads rows from it by adapter
	 * position, so it must match what the list displays.
	 */
	private Cursor mCursor;
    private Context mContext;
	
	/**
	 * Request codes for onActivityResult; ACTIVITY_UNLOCK is the code startUnlockCheck launches
	 * the unlock screen with.
	 */
	private static final int ACTIVITY_LOCK=3;
	private static final int ACTIVITY_UNLOCK=4;
	
	private static final int DIALOG_DELETE_ENTRY_ID = 7;

    /**
     * Set just before the delete dialog is shown and read later by its positive-button listener,
     * which runs after performAction has returned.
     */
    protected long mDialogEntryId;

    // Share link
    private LinearLayout mShareViaEmail;
    private LinearLayout mGenerateLinkButton;
    
    // Public link
    private Button mCopyLinkButton;
    private LinearLayout mPublicLinkDisplay;
    private Button mDisableLinkButton;
	private TextView mPublicLinkText;
	/**
	 * Link state is written inside the background work of startGetPublicLink and
	 * startDisablePublicLink and read afterwards to choose the Result and fill the dialog.
	 */
	private String mPublicLink;
	private boolean mPublicLinkSuccess;
	private String mPublicLinkErrorMsg;
	/**
	 * Filled by the entry_share case of performAction; the dialog buttons and link requests rely
	 * on these being set before showShareDialog runs.
	 */
	private long mSelectedEntryId;
	private String mSelectedEntryName;
	private long mSelectedEntryRemoteId;
	private long mSelectedEntryJournalRemoteId;
	private boolean mDisableLinkSuccess;
	private String mDisableLinkErrorMsg;
	/**
	 * Kept as a field so the dialog's own click listeners and the disable-link callback can
	 * dismiss it.
	 */
	private AlertDialog mDialog = null;
    private String mUnlockName;
    private long mUnlockId;
    private boolean mShouldUnlock;
	
	/**
	 * Scroll position saved in onPause and restored by fillData: the first visible row and its top
	 * offset in pixels.
	 */
	private int mIndex;
	private int mTop;

	private OnEntrySelectedListener mListener;
	
	/**
	 * An entryId of -1 asks for a new entry; both the menu's new_entry item and the "New Entry"
	 * row send -1.
	 */
	public interface OnEntrySelectedListener {
		public void onEntrySelected(long entryId);
	}

	/**
	 * Local id of the journal being listed; read from the host in onCreateView and again in each
	 * onResume.
	 */
	private long mLocalJournalId;
	private FlowLayout mTagsFlowLayout;

	/**
	 * Gates the toolbar search callbacks so text events that arrive while search is collapsed are
	 * ignored.
	 */
	private boolean mToolbarSearchExpanded;
	/**
	 * Fallback search box used by setSearchQueryFromTag when the options menu's search item has no
	 * SearchView.
	 */
	private SearchView mExternalSearchView;
    private MenuItem mMenuSearchItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View v = inflater.inflate(R.layout.entries_list, container, false);

        mContext = this.getActivity().getApplicationContext();
        Context appContext = mContext.getApplicationContext();
		// The singleton must be opened before any fetch below; onDestroy closes it again.
		mDbHelper = TalteriaDbAdapter.getInstance(appContext);
		mDbHelper.open();

		// Every query in this class filters by this id.
		mLocalJournalId = ((EntriesActivity) getActivity()).getLocalJournalId();
		mTagsFlowLayout = v.findViewById(R.id.journal_tags);

		return v;
	}

	/**
	 * Does the same as the menu item's expand listener for a search box the host owns. It loads
	 * the tag chips fresh, then shows them in place of the list.
	 */
	void onToolbarSearchExpanded() {
		mToolbarSearchExpanded = true;
		androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
		actionBar.setIcon(R.drawable.ab_logo);
		fillJournalTags();
		mTagsFlowLayout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	/**
	 * Clears the flag first so later text events are dropped. fillData then swaps any filtered
	 * adapter back to the full journal list.
	 */
	void onToolbarSearchCollapsed() {
		mToolbarSearchExpanded = false;
		mTagsFlowLayout.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		fillData();
	}

	void setExternalSearchView(SearchView searchView) {
		mExternalSearchView = searchView;
	}

	/**
	 * A tag named "travel" becomes "tag:travel". The menu's SearchView wins and the early return
	 * keeps the external box untouched. submit is false, so the text is only displayed; the caller
	 * has already applied the tag filter.
	 */
	private void setSearchQueryFromTag(String tagName) {
		String query = "tag:" + tagName;
		if (mMenuSearchItem != null && mMenuSearchItem.getActionView() instanceof SearchView) {
			((SearchView) mMenuSearchItem.getActionView()).setQuery(query, false);
			return;
		}
		if (mExternalSearchView != null) {
			mExternalSearchView.setQuery(query, false);
		}
	}

	/**
	 * Only cleared text acts here: it brings the tag chips back. Non-empty text leaves the current
	 * view until submit, and null is ignored.
	 */
	void onToolbarSearchTextChanged(String query) {
		if (!mToolbarSearchExpanded) {
			return;
		}
		if (query != null && query.length() == 0) {
			mTagsFlowLayout.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the text search only while toolbar search is expanded.
	 */
	void onToolbarSearchSubmitted(String query) {
		if (!mToolbarSearchExpanded) {
			return;
		}
		searchEntries(query);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Long clicks and single choice are set before super so the helper can check the pressed
		// row when it opens the contextual action bar.
		getListView().setLongClickable(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mActionModeHelper = new EntryActionModeHelper(this, getListView());
		getListView().setOnItemLongClickListener(mActionModeHelper);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Assigned in onActivityCreated; clearCAB and onListItemClick need that to have run first.
	 */
	private EntryActionModeHelper mActionModeHelper;

	protected void clearCAB() {
		mActionModeHelper.clearCAB();
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		
		// Registered here and unregistered in onDestroy. The broadcast carries the downloaded
		// cover photo's "path" and the row "position".
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMessageReceiver,
		      new IntentFilter("com.talteria.android.ENTRY_COVER_PHOTO_DOWNLOADED"));
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time if the host cannot receive entry selections.
        try {
            mListener = (OnEntrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }
	
	/**
	 * Removes old chips first so repeated expansions don't stack duplicates. Each tag row gets its
	 * database _id stored as the view tag, which the label's click listener reads back from its
	 * parent.
	 */
	protected void fillJournalTags() {
		mTagsFlowLayout.removeAllViews();

		Cursor tagsCursor = mDbHelper.fetchTagsForJournal(mLocalJournalId);

		// An empty cursor skips the loop and leaves the flow empty; the cursor is still closed
		// below.
		if (tagsCursor.moveToFirst()) {
			while (tagsCursor.isAfterLast() == false) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.tag_for_list_active, null);
				tagView.setTag(tagsCursor.getLong(
                        tagsCursor.getColumnIndexOrThrow("_id")));
				TextView tagLabelView = tagView.findViewById(R.id.tag_name);
				String tagName = tagsCursor.getString(
                        tagsCursor.getColumnIndexOrThrow("name"));
				tagLabelView.setText(tagName);
				tagLabelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout tagParentView = (LinearLayout) v.getParent();
						// The tag filter runs first, then the box shows "tag:name"; setQuery does
						// not submit, so no text search replaces the tag results.
						searchEntriesByTag((Long) tagParentView.getTag());
						setSearchQueryFromTag(((TextView) v).getText().toString());
					}
				});

				// Add the tag to the tags FlowLayout
				FlowLayout.LayoutParams tagParams = new FlowLayout.LayoutParams(16, 16);
				tagView.setLayoutParams(tagParams);
				mTagsFlowLayout.addView(tagView);

				tagsCursor.moveToNext();
			}
		}
		// Closed here because the chips copy all they need from the cursor.
		tagsCursor.close();
	}
	
	/**
	 * Wraps the text for substring LIKE matching, then sqlEscapeString quotes it and doubles inner
	 * quotes. For example, "it's" becomes '%it''s%' (quotes included), which is passed on as a
	 * ready SQL literal.
	 */
	protected void searchEntries(String query) {

		query = "%" + query + "%";
		query = DatabaseUtils.sqlEscapeString(query);
		
		Cursor entriesForJournalCursor = mDbHelper.searchEntriesForJournal(mLocalJournalId, query,
                ((TalteriaApplication) getActivity().getApplication()).getEntryOrderForJournal(mLocalJournalId));

        // Prepends the "New Entry" row with _id -1, so position 0 opens a new entry through
        // onListItemClick.
        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "title"});
        extras.addRow(new String[] { "-1", "New Entry"});
        Cursor[] cursors = { extras, entriesForJournalCursor };
        Cursor extendedCursor = new MergeCursor(cursors);

        mCursor = extendedCursor;
        // Ties the cursor to the activity's lifecycle instead of closing it here, because the
        // adapter keeps reading it.
        getActivity().startManagingCursor(mCursor);

		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.entry_title };

        // Now create an array adapter and set it to display using our row
        EntrySqlCursorAdapter entries =
            new EntrySqlCursorAdapter(getActivity(), R.layout.entries_row, mCursor, from, to);
        setListAdapter(entries);

		// Search results replace the tag chips on screen.
		mTagsFlowLayout.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
	}

	/**
	 * Same cursor and adapter shape as searchEntries, but limited to entries carrying tagId in
	 * this journal.
	 */
	protected void searchEntriesByTag(long tagId) {
		// Fetches entries only for a given tag
		Cursor entriesForTagCursor = mDbHelper.fetchEntriesForTagInJournal(tagId, mLocalJournalId);
		MatrixCursor extras = new MatrixCursor(new String[] { "_id", "title"});
		extras.addRow(new String[] { "-1", "New Entry"});
		Cursor[] cursors = { extras, entriesForTagCursor };
		Cursor extendedCursor = new MergeCursor(cursors);
        
		mCursor = extendedCursor;
		getActivity().startManagingCursor(mCursor);
		
		String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.entry_title };

        // Now create an array adapter and set it to display using our row
        EntrySqlCursorAdapter entries =
            new EntrySqlCursorAdapter(getActivity(), R.layout.entries_row, mCursor, from, to);
        setListAdapter(entries);
        
        mTagsFlowLayout.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the full list in the order the application stores for this journal, with the "New
	 * Entry" row first.
	 */
	protected void fillData() {
		// Get all of the rows from the database and create the item list
		Cursor entriesForJournalCursor = mDbHelper.fetchAllEntriesForJournal(mLocalJournalId,
                ((TalteriaApplication) getActivity().getApplication()).getEntryOrderForJournal(mLocalJournalId));

        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "title"});
        extras.addRow(new String[] { "-1", "New Entry"});
        Cursor[] cursors = { extras, entriesForJournalCursor };
        Cursor extendedCursor = new MergeCursor(cursors);
        
        mCursor = extendedCursor;
        
        getActivity().startManagingCursor(mCursor);

		String[] from = new String[] { "title" };
		int[] to = new int[] { R.id.entry_title };

        EntrySqlCursorAdapter entries =
            new EntrySqlCursorAdapter(getActivity(), R.layout.entries_row, mCursor, from, to);
        setListAdapter(entries);

        // Scroll to the top when requested, otherwise restore the saved
        // scroll position
        if(((TalteriaApplication) getActivity().getApplication()).shouldScrollToEntriesTop()) {
        	getListView().setSelection(0);
        	// Now reset the scroll flag
        	((TalteriaApplication) getActivity().getApplication()).setScrollToEntriesTop(false);
        	// Clears the saved position so a later reload does not jump back to the old spot.
        	mIndex = 0;
        	mTop = 0;
        } else {
			// For example, mIndex 5 and mTop 12 put row 5 back at 12 pixels below the list's top
			// padding.
			getListView().setSelectionFromTop(mIndex, mTop);
        }
        
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entries_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mMenuSearchItem = searchItem;
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_journal));

        AutoCompleteTextView searchPlate;
		// These are the SearchView's inner text field and plate; they are restyled to show white
		// text on the app's search bar background.
		searchPlate = searchView.findViewById(R.id.search_src_text);
        searchPlate.setHintTextColor(getResources().getColor(R.color.white));
        searchPlate.setTextColor(getResources().getColor(R.color.white));

        View searchPlateLayout = searchView.findViewById(R.id.search_plate);
        searchPlateLayout.setBackgroundResource(R.drawable.talteria_search_bar);

        // Same behaviour as the onToolbarSearch methods, without the expanded-flag gate.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
            	// When user deletes all the text
            	// show the tags
            	if(newText.length() == 0) {
            		mTagsFlowLayout.setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.GONE);
            	}
                return true;
            }

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchEntries(query);
				return true;
			}
        });
        // Expanding shows fresh tag chips instead of the list; collapsing restores the list and
        // reloads the full cursor.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        	@Override
        	public boolean onMenuItemActionExpand(MenuItem item) {
        		androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        		actionBar.setIcon(R.drawable.ab_logo);
        		fillJournalTags();
        		mTagsFlowLayout.setVisibility(View.VISIBLE);
        		getListView().setVisibility(View.GONE);
        		return true;
        	}

        	@Override
        	public boolean onMenuItemActionCollapse(MenuItem item) {
        		mTagsFlowLayout.setVisibility(View.GONE);
        		getListView().setVisibility(View.VISIBLE);

        		fillData();

        		return true;
        	}
        });
        // Lets the superclass add its own items after this menu is inflated.
        super.onCreateOptionsMenu(menu, inflater);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Sync is switched off before leaving for settings. This branch then falls through to the
        // superclass result instead of returning true.
        if (itemId == R.id.journal_settings) {

            ((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
            Intent intent = new Intent(getActivity(), JournalSettingsListActivity.class);
            intent.putExtra("journalId", mLocalJournalId);
            intent.putExtra("referrer", getActivity().getLocalClassName());

            startActivity(intent);

        } else if (itemId == R.id.new_entry) {
            // -1 asks the host for a new entry.
            mListener.onEntrySelected(-1L);
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and data must carry an "entryId" extra. After an unlock the
		// list is reloaded first, then the unlocked entry is opened.
		if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_LOCK) {
                Bundle extras = data.getExtras();
                extras.getLong("entryId");
            } else if (requestCode == ACTIVITY_UNLOCK) {
                fillData();
                Bundle extras = data.getExtras();
                long entryId = extras.getLong("entryId");
                mListener.onEntrySelected(entryId);
            }
        }
	}

	/**
	 * adapterItemPosition indexes mCursor directly; in a cursor built by fillData, position 0 is
	 * the "New Entry" row, so real entries start at 1. Returns true for a handled action and false
	 * for any other id.
	 */
	public boolean performAction(int actionId, int adapterItemPosition) {
        if (mCursor == null || mCursor.isClosed()) {
            mCursor = mDbHelper.fetchAllEntriesForJournal(mLocalJournalId,
                    ((TalteriaApplication) getActivity().getApplication()).getEntryOrderForJournal(mLocalJournalId));
            getActivity().startManagingCursor(mCursor);
        }
		mCursor.moveToPosition(adapterItemPosition);
		long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
		String entryTitle = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
		
		switch(actionId) {
	        case R.id.entry_edit: {
	        	 mListener.onEntrySelected(id);
	             return true;
	        }
	        case R.id.entry_unlock: {
	            mListener.onEntrySelected(id);
	            return true;
	        }
	        // Consumed without doing anything.
	        case R.id.journal_classroom: {
	            return true;
	        }
	        case R.id.entry_share: {

	            // Set these entry and journal record variables so that we know which journal and entry
	            // we are sharing
	            mSelectedEntryId = id;
	            mSelectedEntryName = entryTitle;
	            // The remote ids pick the entry on the server for the public-link requests.
	            mSelectedEntryRemoteId = mCursor.getLong(mCursor.getColumnIndexOrThrow("remoteId"));
	            mSelectedEntryJournalRemoteId = mCursor.getLong(mCursor.getColumnIndexOrThrow("journalId"));
	
	            // Now show the share entry dialog
	            showShareDialog();
	
	            return true;
	        }
	        case R.id.entry_delete: {
	        	// Set the entry so that the AlertDialog onClick can use it
                mDialogEntryId = id;
	            // Not cancelable, so the user must choose delete or cancel.
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setMessage(R.string.delete_entry_warning)
	                .setCancelable(false)
	                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	((TalteriaApplication) getActivity().getApplication()).trackMixpanelEvent("Delete Entry");
	                        // The journal's last-updated time is bumped before the reload and the
	                        // sync job, so both see the change.
	                        mDbHelper.deleteEntry(mDialogEntryId);
	
	                        // Because we're modifying the contents of the journal, we must now
	                        // set the last_updated_at column in journals
	                        mDbHelper.updateJournalLastUpdated(mLocalJournalId);
	
	                        // Refresh the query of entries
	                        fillData();
	                        SyncWorker.enqueue(
	                                (TalteriaApplication) getActivity().getApplication(), false);
	                    }
	                })
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                    }
	                });
	            builder.create().show();
	            return true;
	        }
		}
		
		return false;
    }


	/**
	 * Builds the share dialog each time it is shown. Its buttons read the mSelected fields set by
	 * performAction and start the background link requests.
	 */
	protected void showShareDialog() {

        // Layout inflater to set the content view
		View v = getActivity().getLayoutInflater().inflate(R.layout.talteria_share_dialog, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // Set up the different "share via" links so that they can be clicked
        mShareViaEmail = v.findViewById(R.id.share_email_button);
        mShareViaEmail.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		

        		((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
        		Intent i = new Intent(getActivity(), EntryShare.class);
                i.putExtra("referrer", getActivity().getLocalClassName());
                i.putExtra("entryId", mSelectedEntryId);
                i.putExtra("journalId", mLocalJournalId);
                i.putExtra("title", mSelectedEntryName);

                startActivityForResult(i, 5);
                mDialog.dismiss();
            }
        });

        mGenerateLinkButton = v.findViewById(R.id.public_link_button);
        
        // When this is displayed, we want to display a progress dialog indicator
        // while the URL is generated
        mPublicLinkDisplay = v.findViewById(R.id.link_display_wrapper);
        mGenerateLinkButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// Show the progress dialog
        	    mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.generating_link), true);
        	    // Start the background request
        	    startGetPublicLink();
            }
        });

        // Display link and button -- we will set the UI visibilities on a successful
        // async HTTP request response
        mPublicLinkText = v.findViewById(R.id.public_link_text);
        mCopyLinkButton = v.findViewById(R.id.copy_link_button);
        mCopyLinkButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (View view) {
        		// Copy the link to the clipboard
        		String entryLink = mPublicLinkText.getText().toString();
        		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        		ClipData clip = ClipData.newPlainText("Talteria Entry Link", entryLink);
        		clipboard.setPrimaryClip(clip);
        	}
        });
        mDisableLinkButton = v.findViewById(R.id.disable_link_button);
        mDisableLinkButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (View view) {
        		// Show the progress dialog
        	    mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.disabling_link), true);
        		// Make the async call
        		startDisablePublicLink();
        	}
        });

        TextView cancelBtn = v.findViewById(R.id.cancel_button);
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // The dialog is created before setView so the custom view can be set with zero padding.
        mDialog = mBuilder.create();
        // Set the view and get rid of the padding so that the background of the dialog
        // is truly transparent
        mDialog.setView(v, 0, 0, 0, 0);

        mDialog.show();

    }

   @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	   	// Clears any contextual action bar before opening the row; the id is -1 for the "New
	   	// Entry" row.
	   	mActionModeHelper.clearCAB();
	   	mListener.onEntrySelected(id);
    }

    /**
     * Entry id of the most recent delete dialog.
     */
    protected long getDialogEntryId() {
        return mDialogEntryId;
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Keep track of the scroll position, so when users
        // return from edit, it can resume
        mIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mTop = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read because the host may have switched journals while paused.
        mLocalJournalId = ((EntriesActivity) getActivity()).getLocalJournalId();

		// Close the action-bar search UI before reloading the list
		if (mMenuSearchItem != null) {
			// If search was expanded, collapsing also fires the collapse listener, which reloads
			// the list.
			mMenuSearchItem.collapseActionView();
		}

        // Reloads on each resume so edits made elsewhere show up, and restores the saved scroll
        // position.
        fillData();
	}
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    	    // Get extra data included in the Intent
    	    String entryLocalImagePath = intent.getStringExtra("path");
            // The position defaults to 1 when missing. For example, position 7 with first visible
            // row 4 picks child 3.
            int position = intent.getIntExtra("position", 1);
            View view = getListView().getChildAt(position - getListView().getFirstVisiblePosition());

            // The child is null when that row is scrolled off screen, and then no image is loaded.
            if(view != null) {
                ImageView entryImage = view.findViewById(R.id.entry_photo);
                File coverPhotoFile = Utils.resolveLocalImageFile(mContext, entryLocalImagePath);
                // Display the image in the row
                if(entryImage != null && coverPhotoFile != null && coverPhotoFile.exists()) {
                    entryImage.setBackgroundResource(R.drawable.jc_bg_grey_full);

                    RequestOptions requestOptions = new RequestOptions()
                        .override(308, 155)
                        .transform(new CenterCrop(), new RoundTopCornersTransformation(3))
                        .dontAnimate()
                        .placeholder(entryImage.getDrawable());
                    // The request is bound to this fragment's lifecycle. The placeholder keeps the
                    // current drawable until the new image is ready, and dontAnimate avoids a
                    // fade.
                    Glide.with(EntryListActivity.this)
                        .load(coverPhotoFile)
                        .apply(requestOptions)
                        .into(entryImage);
                }
            }
    	  }
    };
    
    @Override
    public void onDestroy() {
    	// Pairs with the registration in onCreate; the database adapter is closed after super.
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    	super.onDestroy();  
        if (mDbHelper != null) {
            mDbHelper.close();
        }
            
    }

    /**
     * mUnlockId must be set before this runs. When online, EntryUnlock is launched with
     * ACTIVITY_UNLOCK. Offline or on error, a toast is shown and the checked row is unchecked so
     * the single-choice highlight does not stay.
     */
    private void startUnlockCheck() {
        BackgroundExecutor.run(() -> BackgroundExecutor.Result.success(Utils.isOnline(getActivity())), new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean isOnline) {
                if (isOnline) {
                    ((TalteriaApplication) getActivity().getApplication()).setShouldSync(false);
                    Intent i = new Intent(getActivity(), EntryUnlock.class);
                    i.putExtra("entryId", mUnlockId);
                    i.putExtra("journalId", mLocalJournalId);
                    getActivity().startActivityForResult(i, ACTIVITY_UNLOCK);
                } else {
                    Toast.makeText(getActivity(), R.string.entry_encryption_unlock_offline, Toast.LENGTH_LONG).show();
                    getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
                }
            }

            @Override
            public void onError(String errorMsg) {
                // We must clear the checked item on unlock failure
                Toast.makeText(getActivity(), R.string.entry_encryption_unlock_offline, Toast.LENGTH_LONG).show();
                getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
            }
        });
    }

    private EntryService entryService;

    /**
     * Created on first use and reused for the following link requests.
     */
    private EntryService getEntryService() {
        if (entryService == null) {
            entryService = RetrofitFactory.getInstance().create(EntryService.class);
        }
        return entryService;
    }

    /**
     * Returns the body text only for a 2xx response with a body; anything else throws
     * TalteriaException. The body is closed in finally even when reading it fails.
     */
    private String executeEntryRequest(Call<ResponseBody> call) throws java.io.IOException, TalteriaException {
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

    // Query the web service and retrieve the entry's public link from the server.
    // If we get a link, that can be considered a success
    public void fetchPublicLink() {
        // Sets mPublicLink and mPublicLinkSuccess only on full success; failures leave the flag as
        // the caller reset it and set only the error message.
        try {
            String response = executeEntryRequest(
                    getEntryService().fetchPublicLink(mSelectedEntryJournalRemoteId, mSelectedEntryRemoteId));

            // Expects an "entry" object holding "public_link_url"; a missing key throws
            // JSONException, which the catch below handles.
            JSONObject responseJson = new JSONObject(response);
            JSONObject entry = responseJson.getJSONObject("entry");
            mPublicLink = entry.getString("public_link_url");

            // Insert this into the database
            mDbHelper.insertOrUpdateRemoteEntryFromJson(entry, mSelectedEntryJournalRemoteId, mLocalJournalId);

            // Flag the success for the caller
            mPublicLinkSuccess = true;
        } catch (TalteriaException | JSONException | java.io.IOException e) {
            // Any request, status or parsing failure ends here.
            mPublicLinkErrorMsg = getActivity().getString(R.string.problem_sharing_entry);
        }
    }

    // Query the web service and disable the entry's public link on the server
    public void disablePublicLink() {
        try {
            String response = executeEntryRequest(
                    getEntryService().disablePublicLink(mSelectedEntryJournalRemoteId, mSelectedEntryRemoteId));

            JSONObject responseJson = new JSONObject(response);
            JSONObject entry = responseJson.getJSONObject("entry");
            // Writes the server's updated entry back to the local database.
            mDbHelper.insertOrUpdateRemoteEntryFromJson(entry, mSelectedEntryJournalRemoteId, mLocalJournalId);

            // Flag the success for the caller
            mDisableLinkSuccess = true;
        } catch (TalteriaException | JSONException | java.io.IOException e) {
            // Any failure shows the user the problem sharing error message
            mDisableLinkErrorMsg = getActivity().getString(R.string.problem_sharing_entry);
        }
    }

    /**
     * Generate the public link http request
     */
    private void startGetPublicLink() {
        // The Result returned by this block decides whether onSuccess or onError below runs; an
        // offline device gets the offline message without touching the database.
        BackgroundExecutor.run(() -> {
            if (!Utils.isOnline(getActivity())) {
                return BackgroundExecutor.Result.error(getActivity().getString(R.string.entry_share_offline));
            }

            // Reset before each attempt so an earlier success does not carry over.
            mPublicLinkSuccess = false;
            Cursor entryCursor = mDbHelper.fetchEntry(mSelectedEntryId);
            try {
                // When the local row's publik value is above 0, its stored public_link is reused
                // without a network request.
                if (entryCursor.getInt(entryCursor.getColumnIndex("publik")) > 0) {
                    mPublicLink = entryCursor.getString(entryCursor.getColumnIndex("public_link"));
                    mPublicLinkSuccess = true;
                } else {
                    fetchPublicLink();
                }
            } finally {
                // Closed in finally so a failed read or request does not leave it open.
                entryCursor.close();
            }

            if (mPublicLinkSuccess) {
                return BackgroundExecutor.Result.success(Boolean.TRUE);
            }
            // Falls back to the general sharing message when no specific error text was recorded.
            String message = mPublicLinkErrorMsg != null
                ? mPublicLinkErrorMsg
                : getActivity().getString(R.string.problem_sharing_entry);
            return BackgroundExecutor.Result.error(message);
        }, new BackgroundExecutor.Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The link area and its copy and disable buttons are shown only after a link is
                // known.
                mPublicLinkDisplay.setVisibility(View.VISIBLE);
                mPublicLinkText.setText(mPublicLink);
                Toast.makeText(getActivity(), R.string.entry_is_now_public, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMsg) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // fromHtml renders any markup in the error text before it is shown.
                Toast.makeText(getActivity(), Html.fromHtml(errorMsg), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disable the public link
     */
    private void startDisablePublicLink() {
        // Same Result pattern as startGetPublicLink, with its own offline message and flag.
        BackgroundExecutor.run(() -> {
            if (!Utils.isOnline(getActivity())) {
                return BackgroundExecutor.Result.error(getActivity().getString(R.string.disable_public_link_offline));
            }
            mDisableLinkSuccess = false;
            disablePublicLink();
            if (mDisableLinkSuccess) {
                return BackgroundExecutor.Result.success(Boolean.TRUE);
            }
            String message = mDisableLinkErrorMsg != null
                ? mDisableLinkErrorMsg
                : getActivity().getString(R.string.problem_sharing_entry);
            return BackgroundExecutor.Result.error(message);
        }, new BackgroundExecutor.Callback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Close the share dialog since the public link is disabled
                mDialog.dismiss();
                Toast.makeText(getActivity(), R.string.public_link_removed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMsg) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), Html.fromHtml(errorMsg), Toast.LENGTH_LONG).show();
            }
        });
    }

}
