/*
 * Builds the rows of the journal list from a journal cursor, adding up to two leading cards before
 * the journal cards. Position 0 shows either an app rating prompt or a "new journal" card, and
 * when the prompt is on, the new-journal card moves to position 1. Journal cards read the row at
 * the same cursor position and look up cover data from an in-memory map keyed by journal id. That
 * map is filled from the database when the adapter is built and again on refresh, and it also
 * fills lazily on a miss. The context must be a JournalListActivity, because every click is handed
 * back to it through a cast.
 */
package com.talteria.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talteria.android.glide.RoundRightCornersTransformation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The list's own getView and getItemViewType decide the card layout by position, and
 * SimpleCursorAdapter's column binding is used only through the constructor.
 */
public class JournalSqlCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Kept so getView and the preload pass can move to a row's position. Both methods share this
	 * one cursor position.
	 */
	private Cursor mCurrentCursor;
	/**
	 * Cast to JournalListActivity at every use, so the adapter must be built with that activity
	 * and not an application context.
	 */
	private Context mContext;
	private static final int VIEW_TYPE_RATE_PROMPT = 0;
	private static final int VIEW_TYPE_NEW_JOURNAL = 1;
	private static final int VIEW_TYPE_JOURNAL = 2;
	/**
	 * Maps a journal's local id to its cover. Journals with no cover are not stored here, so every
	 * bind of such a journal queries the database again.
	 */
	private final Map<Long, JournalCoverInfo> mJournalCoverCache = new HashMap<>();

	/**
	 * Holds one cover row: its own id, which is used to queue a download, a built-in cover name,
	 * and the URL or local path of a custom cover image.
	 */
	private static final class JournalCoverInfo {
		private final long journalCoverId;
		private final String name;
		private final String normalUrl;

		private JournalCoverInfo(long journalCoverId, String name, String normalUrl) {
			this.journalCoverId = journalCoverId;
			this.name = name;
			this.normalUrl = normalUrl;
		}
	}



	/**
	 * The cover cache is loaded here, so building the adapter does one database read of all covers
	 * before the first row is bound.
	 */
	public JournalSqlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);

		mCurrentCursor = c;
		mContext = context;
		preloadJournalCoverCache();

	}

	/**
	 * Keeps the five tappable child views of a journal card. Each of them carries the row position
	 * as its tag, so the click listeners know which journal was tapped.
	 */
	public static class ViewHolder {
		LinearLayout lockButton;
		LinearLayout newEntryButton;
		LinearLayout settingsButton;
		ImageView journalCoverImage;
		LinearLayout journalCoverName;
	}
	
	/**
	 * The first one or two positions are leading cards, and every other position is a journal
	 * card. The leading cards are built fresh on each call and never reuse convertView; only
	 * journal cards are recycled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (position == 0){  // Position 0 will either be the prompt to rate the app or the 'new journal button.'				
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The same flag also drives getItemViewType. While it is true, position 1 is the
			// new-journal card.
			if (((JournalListActivity)mContext).getApp().getShowRatingOption()){
				
				final View rateAppLayout = inflater.inflate(R.layout.rate_app_prompt, parent, false);		
				
				// Closing the prompt turns it off for this run, stores that it must not appear
				// again, and asks the activity to rebuild the list so the new-journal card moves
				// to position 0.
				TextView closeIcon = (TextView) rateAppLayout.findViewById(R.id.close_icon);
				closeIcon.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {		
						
						((JournalListActivity)mContext).getApp().setShowRatingOption(false);				
						((JournalListActivity)mContext).getApp().setDontShowRatingPromptAgain();
						((JournalListActivity)mContext).fillData();
					}
				});
							
				TextView message = (TextView) rateAppLayout.findViewById(R.id.message);	
				
				Object[] args = new Object[1];
				args[0] = ((JournalListActivity)mContext).getApp().getUserFirstName();		
				// The string resource receives the user's first name as its only format argument.
				message.setText(String.format(mContext.getResources().getString(R.string.rate_app_initial_message), args));						
				
				TextView noButton = (TextView) rateAppLayout.findViewById(R.id.no_button);
				noButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Walks three parents up from the button to reach the prompt's container,
						// then swaps the first question for the "unhappy" follow-up. This depends
						// on the button's nesting depth in rate_app_prompt.
						LinearLayout promptLayout = (LinearLayout)v.getParent().getParent().getParent();
						promptLayout.findViewById(R.id.rate_app_layout).setVisibility(View.GONE);
						promptLayout.findViewById(R.id.unhappy_layout).setVisibility(View.VISIBLE);			
					}
				});
				
				TextView yesButton = (TextView) rateAppLayout.findViewById(R.id.yes_button);
				yesButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Same three-level walk as the "no" button, but this one shows the "happy"
						// follow-up instead.
						LinearLayout promptLayout = (LinearLayout)v.getParent().getParent().getParent();
						promptLayout.findViewById(R.id.rate_app_layout).setVisibility(View.GONE);
						promptLayout.findViewById(R.id.happy_layout).setVisibility(View.VISIBLE);			
					}
				});
				
				TextView unhappyNoButton = (TextView) rateAppLayout.findViewById(R.id.unhappy_no_button);
				TextView happyNoButton = (TextView) rateAppLayout.findViewById(R.id.happy_no_button);
				
				// Shared by both follow-up "no" buttons. It dismisses the prompt for good and
				// rebuilds the list, just like the close icon.
				View.OnClickListener buttonListener = new View.OnClickListener() {				
					@Override
					public void onClick(View v) {							
						((JournalListActivity)mContext).getApp().setShowRatingOption(false);				
						((JournalListActivity)mContext).getApp().setDontShowRatingPromptAgain();
						((JournalListActivity)mContext).fillData();
								
					}
				};
				
				unhappyNoButton.setOnClickListener(buttonListener);
				happyNoButton.setOnClickListener(buttonListener);
				
				
				TextView unhappyYesButton = (TextView) rateAppLayout.findViewById(R.id.unhappy_yes_button);
				// Turns the prompt off and stores that choice, but it does not call fillData, so
				// the prompt card stays in the list until the list is next rebuilt.
				unhappyYesButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						((JournalListActivity)mContext).getApp().setShowRatingOption(false);				
						((JournalListActivity)mContext).getApp().setDontShowRatingPromptAgain();
						
						Intent Email = new Intent(Intent.ACTION_SEND);
						Email.setType("text/plain");
						// The subject carries the app version, so a support request shows which
						// build it came from.
						Email.putExtra(Intent.EXTRA_SUBJECT, "Talteria Android Support Request (v. " + ((JournalListActivity)mContext).getApp().getAppVersion() + ")");
						Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
						mContext.startActivity(Intent.createChooser(Email, "Send mail..."));
						
					}
				});
				

				TextView happyYesButton = (TextView) rateAppLayout.findViewById(R.id.happy_yes_button);
				// The prompt flags are cleared before the store check, so the prompt is dismissed
				// even when nothing can open the store link.
				happyYesButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {		
						((JournalListActivity)mContext).getApp().setShowRatingOption(false);				
						((JournalListActivity)mContext).getApp().setDontShowRatingPromptAgain();
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", "com.talteria.android")));
						// Starts the store page only if some installed activity resolves the
						// market: URI. Otherwise the tap records nothing and opens nothing.
						if (mContext.getPackageManager().queryIntentActivities(i, 0).size() > 0){
							((JournalListActivity)mContext).getApp().trackMixpanelEvent("Open App Store from Ratings Prompt");
							mContext.startActivity(i);
						}	
					}
				});
				
				return rateAppLayout;				
				
			} else {
				// With the prompt off, position 0 is the new-journal card, and tapping it passes
				// control to the activity.
				View cardView = inflater.inflate(R.layout.journal_cover_new_journal, parent, false);
				cardView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {	
						((JournalListActivity)mContext).handleNewJournalButtonClick();						
					}
				});
				return cardView;
			}
		} else if (((JournalListActivity)mContext).getApp().getShowRatingOption() && position == 1) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cardView = inflater.inflate(R.layout.journal_cover_new_journal, parent, false);
			cardView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {	
					((JournalListActivity)mContext).handleNewJournalButtonClick();						
				}
			});
			return cardView;
		} else {
			final ViewHolder holder;
			View cardView = null;
			
			// A recycled view keeps its holder as a tag, so findViewById runs for the holder's
			// views only when a card is first inflated.
			if (convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cardView = inflater.inflate(R.layout.journal_cover_for_list_new, parent, false);
				
				holder = new ViewHolder();
	
				holder.lockButton = (LinearLayout) cardView.findViewById(R.id.jc_locked_button);				
				holder.newEntryButton = (LinearLayout) cardView.findViewById(R.id.jc_new_entry_button);
				holder.settingsButton = (LinearLayout) cardView.findViewById(R.id.jc_settings_button);
							
				holder.journalCoverImage = (ImageView) cardView.findViewById(R.id.journal_cover);
				holder.journalCoverName = (LinearLayout) cardView.findViewById(R.id.clickable_name);
						        
				//store the holder with the view.
				cardView.setTag(holder);
				
			} else {
				cardView = convertView;
				holder = (ViewHolder) cardView.getTag();
			}
			
			// The shared cursor is moved to this position, and every column read below for this
			// card depends on it.
			mCurrentCursor.moveToPosition(position);
			ImageView lockIcon = (ImageView) cardView.findViewById(R.id.lock_icon_small);
			TextView overlay = (TextView) cardView.findViewById(R.id.journal_cover_overlay);
			ImageView newEntryIcon = (ImageView) cardView.findViewById(R.id.new_entry_icon);
			ImageView imageView = (ImageView) cardView.findViewById(R.id.journal_cover);
			ImageView settingsIcon = (ImageView) cardView.findViewById(R.id.settings_icon_small);
			// A journal with no cover row yields null, and the cover then shows the layout's grey
			// background.
			JournalCoverInfo journalCoverInfo = getJournalCoverInfo(mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("_id")));
			
			// Resets a recycled view to the layout's empty cover: a pending Glide load and any
			// drawable or background of the journal it showed before are cleared.
			Glide.with(mContext).clear(imageView);
			imageView.setImageDrawable(null);
			imageView.setBackgroundResource(R.drawable.jc_bg_grey_full);

			// A known cover name picks a drawable as the background. Any other name is treated as
			// a custom image whose normalUrl is either a remote URL or a local path.
			if (journalCoverInfo != null) {	
				String coverName = journalCoverInfo.name;
				long journalCoverId = journalCoverInfo.journalCoverId;
					
				if (coverName.equals("red")){				
					imageView.setBackgroundResource(R.drawable.jc_red_full);

				} else if (coverName.equals("blue")){		
					imageView.setBackgroundResource(R.drawable.jc_blue_full);

				} else if (coverName.equals("green")){			
					imageView.setBackgroundResource(R.drawable.jc_green_full);

				} else if (coverName.equals("orange")){		
					imageView.setBackgroundResource(R.drawable.jc_orange_full);

				} else if (coverName.equals("bluecheetah")){
					imageView.setBackgroundResource(R.drawable.bluecheetah_tiled);

				} else if (coverName.equals("bwfeather")){
					imageView.setBackgroundResource(R.drawable.bwfeather_tiled);

				} else if (coverName.equals("composition")){
					imageView.setBackgroundResource(R.drawable.composition_tiled);

				} else if (coverName.equals("flowers")){
					imageView.setBackgroundResource(R.drawable.flowers_tiled);

				} else if (coverName.equals("geometric")){
					imageView.setBackgroundResource(R.drawable.geometric_tiled);

				} else if (coverName.equals("kraft")){
					imageView.setBackgroundResource(R.drawable.kraft_tiled);

				} else if (coverName.equals("leather")){
					imageView.setBackgroundResource(R.drawable.leather_tiled);

				} else if (coverName.equals("reddiamond")){
					imageView.setBackgroundResource(R.drawable.reddiamond_tiled);

				} else if (coverName.equals("teallines")){
					imageView.setBackgroundResource(R.drawable.teallines_tiled);

				} else if (coverName.equals("whitekraft")){
					imageView.setBackgroundResource(R.drawable.whitekraft_tiled);

				} else if (coverName.equals("bluewaves")){
					imageView.setBackgroundResource(R.drawable.bluewaves_tiled);

				} else if (coverName.equals("chevrons")){
					imageView.setBackgroundResource(R.drawable.chevrons_tiled);

				} else if (coverName.equals("redtriangles")){
					imageView.setBackgroundResource(R.drawable.redtriangles_tiled);

				} else if (coverName.equals("woodpaneling")){
					imageView.setBackgroundResource(R.drawable.woodpaneling_tiled);

				} else {
					String normalUrl = journalCoverInfo.normalUrl;
					// An allowed remote URL is not drawn here. Instead a background job is queued
					// for this cover's id, and the card keeps the grey background for now.
					if (Utils.isAllowedRemoteImageUrl(normalUrl)) {
						JournalCoverDownloadWorker.enqueue(mContext, journalCoverId);
					} else if (normalUrl == null || !normalUrl.startsWith("http")) {
						// Other http(s) URLs are not loaded here; only local cover files are.
						File file = resolveJournalCoverFile(normalUrl);
						// A missing or unresolvable local file also leaves the grey background.
						if (file != null && file.exists()) {
							imageView.setBackgroundResource(R.drawable.jc_bg_grey_full);
							
							// Scales the image to 255×328 with a center crop and rounds the right
							// corners by 3. preloadVisibleJournalCovers uses the same options, so
							// Glide can reuse a preloaded result for this request.
							RequestOptions options = new RequestOptions().override(255, 328).transform(new CenterCrop(), new RoundRightCornersTransformation(3));

							Glide.with(mContext).load(file)
							.apply(options)
							.into(imageView);
						}
					}
				}
									
			}
			
			// A locked journal gets its new-entry and settings icons dimmed to 70 out of 255,
			// shows the overlay, and shows the locked icon. The else branch must restore every one
			// of these, because the view may be recycled from a locked journal.
			if (mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("locked")) != 0){				
				newEntryIcon.setAlpha(70);
				settingsIcon.setAlpha(70);
				overlay.setVisibility(View.VISIBLE);
				lockIcon.setImageResource(R.drawable.icn_aj_locked);
			} else {
				newEntryIcon.setAlpha(255);
				settingsIcon.setAlpha(255);
				overlay.setVisibility(View.GONE);
				lockIcon.setImageResource(R.drawable.icn_aj_unlocked);
			}
			
			
			// When is_master or is_slave is non-zero, the lock icon is dimmed the same way. The
			// else branch undoes this for recycled views.
			if (mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("is_master")) != 0 
					|| mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("is_slave")) != 0){
				lockIcon.setAlpha(70);
			} else {
				lockIcon.setAlpha(255);
			}
			
			
			
			
			// These tags are rewritten on every bind because the view may have shown another
			// position before. The listeners read the tag only when the click happens.
			holder.lockButton.setTag(position);
			holder.newEntryButton.setTag(position);
			holder.settingsButton.setTag(position);
			holder.journalCoverImage.setTag(position);
			holder.journalCoverName.setTag(position);
			
	
			
			//set the listeners.
			View.OnClickListener lockListener = new View.OnClickListener() {		
				// New listener objects are made on each bind and replace the old ones. Each one
				// forwards the tapped row's position to the matching activity handler.
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					((JournalListActivity)mContext).handleLockButtonClick(tag);			
				}
			};		
			
			holder.lockButton.setOnClickListener(lockListener);				
			
			View.OnClickListener newEntryListener = new View.OnClickListener() {		
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					((JournalListActivity)mContext).handleNewEntryButtonClick(tag);			
				}
			};		
			
			holder.newEntryButton.setOnClickListener(newEntryListener);
			
			View.OnClickListener coverListener = new View.OnClickListener() {		
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					((JournalListActivity)mContext).handleJournalCoverClick(tag);			
				}
			};		
			
			holder.journalCoverImage.setOnClickListener(coverListener);
			holder.journalCoverName.setOnClickListener(coverListener);
			
			View.OnClickListener settingsListener = new View.OnClickListener() {			
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					((JournalListActivity)mContext).handleSettingsButtonClick(tag);			
				}
			};		
			
			holder.settingsButton.setOnClickListener(settingsListener);
			
			
			
			TextView journalName = (TextView) cardView.findViewById(R.id.journal_cover_name);
			String journalNameString = mCurrentCursor.getString(mCurrentCursor.getColumnIndexOrThrow("name"));
			// A name made only of whitespace, such as "  \t", is shown as "Untitled". Any other
			// name is shown as stored, spaces included.
			journalName.setText((journalNameString.replaceAll("\\s","").length() == 0) ? "Untitled" : journalNameString);
			
			
			
			return cardView;
		}
	}

	/**
	 * Prompt on: positions 0, 1, 2 give types 0, 1, 2. Prompt off: position 0 gives 1 and position
	 * 1 gives 2. This matches the branches in getView, so a recycled journal card is never handed
	 * to a leading position.
	 */
	@Override
	public int getItemViewType(int position) {
		boolean isShowingPrompt = ((JournalListActivity)mContext).getApp().getShowRatingOption();
		if (isShowingPrompt && position == 0) {
			return VIEW_TYPE_RATE_PROMPT;
		}
		if (position == 0 || (isShowingPrompt && position == 1)) {
			return VIEW_TYPE_NEW_JOURNAL;
		}
		return VIEW_TYPE_JOURNAL;
	}

	@Override
	public int getViewTypeCount() {
		// Three types, one per constant, so the list keeps a separate recycle pool for each.
		return 3;
	}

	/**
	 * Rebuilds the whole map from one query. If two cover rows share a localJournalId, the later
	 * row overwrites the earlier one.
	 */
	private void preloadJournalCoverCache() {
		mJournalCoverCache.clear();

		TalteriaDbAdapter dbAdapter = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());
		dbAdapter.open();

		Cursor journalCoversCursor = null;
		try {
			journalCoversCursor = dbAdapter.fetchAllJournalCovers();
			// An empty or null result leaves the map empty. In that case covers are then fetched
			// one journal at a time by getJournalCoverInfo.
			if (journalCoversCursor != null && journalCoversCursor.moveToFirst()) {
				while (!journalCoversCursor.isAfterLast()) {
					long localJournalId = journalCoversCursor.getLong(journalCoversCursor.getColumnIndex("localJournalId"));
					long journalCoverId = journalCoversCursor.getLong(journalCoversCursor.getColumnIndex("_id"));
					String name = journalCoversCursor.getString(journalCoversCursor.getColumnIndex("name"));
					String normalUrl = journalCoversCursor.getString(journalCoversCursor.getColumnIndex("normalUrl"));

					mJournalCoverCache.put(localJournalId, new JournalCoverInfo(journalCoverId, name, normalUrl));
					journalCoversCursor.moveToNext();
				}
			}
		} finally {
			// The cursor and the database adapter are closed in finally, so a failed column read
			// still releases them. The exception still propagates to the caller.
			if (journalCoversCursor != null && !journalCoversCursor.isClosed()) {
				journalCoversCursor.close();
			}
			dbAdapter.close();
		}
	}

	/**
	 * The reload must come before notifyDataSetChanged, so that the rebinding rows read the new
	 * cover data.
	 */
	public void refreshJournalCoverCache() {
		preloadJournalCoverCache();
		notifyDataSetChanged();
	}

	/**
	 * Warms Glide's cache for the custom covers in a range of positions, so scrolling to them
	 * draws faster. Built-in covers and journals with no cover are skipped.
	 */
	public void preloadVisibleJournalCovers(int firstVisiblePosition, int lastVisiblePosition) {
		if (lastVisiblePosition < firstVisiblePosition || mCurrentCursor == null) {
			return;
		}

		// Clamps the range to valid positions. For example, first -1 and last 10 with 5 items
		// gives start 0 and end 4.
		int start = Math.max(0, firstVisiblePosition);
		int end = Math.min(lastVisiblePosition, getCount() - 1);

		RequestOptions options = new RequestOptions()
			.override(255, 328)
			.transform(new CenterCrop(), new RoundRightCornersTransformation(3));

		for (int position = start; position <= end; position++) {
			// Skips the prompt and new-journal positions, whose types come from getItemViewType.
			if (getItemViewType(position) != VIEW_TYPE_JOURNAL) {
				continue;
			}

			// This moves the same cursor that getView uses, so any bind that runs after this call
			// moves it again before reading columns.
			if (!mCurrentCursor.moveToPosition(position)) {
				continue;
			}

			long journalId = mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("_id"));
			JournalCoverInfo journalCoverInfo = getJournalCoverInfo(journalId);
			if (journalCoverInfo == null) {
				continue;
			}

			String coverName = journalCoverInfo.name;
			// This must list the same names that getView draws from drawables. Any name added
			// there must also be added here, or the preload will try to load that name's normalUrl
			// as an image.
			if ("red".equals(coverName) || "blue".equals(coverName) || "green".equals(coverName)
					|| "orange".equals(coverName) || "bluecheetah".equals(coverName) || "bwfeather".equals(coverName)
					|| "composition".equals(coverName) || "flowers".equals(coverName) || "geometric".equals(coverName)
					|| "kraft".equals(coverName) || "leather".equals(coverName) || "reddiamond".equals(coverName)
					|| "teallines".equals(coverName) || "whitekraft".equals(coverName) || "bluewaves".equals(coverName)
					|| "chevrons".equals(coverName) || "redtriangles".equals(coverName) || "woodpaneling".equals(coverName)) {
				continue;
			}

			String normalUrl = journalCoverInfo.normalUrl;
			// Unlike getView, this loads allowed remote URLs directly into Glide's cache, using
			// the same size and transforms.
			if (Utils.isAllowedRemoteImageUrl(normalUrl)) {
				Glide.with(mContext)
					.load(normalUrl)
					.apply(options)
					.preload(255, 328);
			} else if (normalUrl == null || !normalUrl.startsWith("http")) {
				// Other http(s) URLs are skipped here as well. Only local paths reach file
				// resolution.
				File file = resolveJournalCoverFile(normalUrl);
				if (file != null && file.exists()) {
					Glide.with(mContext)
						.load(file)
						.apply(options)
						.preload(255, 328);
				}
			}
		}
	}

	/**
	 * Checks the cache first. On a miss it queries this journal's cover, and caches and returns
	 * the first row if there is one. If there is no row it returns null and caches nothing.
	 */
	private JournalCoverInfo getJournalCoverInfo(long journalId) {
		JournalCoverInfo cachedInfo = mJournalCoverCache.get(journalId);
		if (cachedInfo != null) {
			return cachedInfo;
		}

		TalteriaDbAdapter dbAdapter = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());
		dbAdapter.open();
		Cursor journalCoverCursor = null;
		try {
			journalCoverCursor = dbAdapter.fetchJournalCoverForJournal(journalId);
			if (journalCoverCursor != null && journalCoverCursor.moveToFirst()) {
				JournalCoverInfo info = new JournalCoverInfo(
					journalCoverCursor.getLong(journalCoverCursor.getColumnIndex("_id")),
					journalCoverCursor.getString(journalCoverCursor.getColumnIndex("name")),
					journalCoverCursor.getString(journalCoverCursor.getColumnIndex("normalUrl")));
				mJournalCoverCache.put(journalId, info);
				return info;
			}
		} finally {
			// The cursor and adapter are closed in finally, whether the lookup hits or misses.
			if (journalCoverCursor != null && !journalCoverCursor.isClosed()) {
				journalCoverCursor.close();
			}
			dbAdapter.close();
		}

		return null;
	}

	/**
	 * Passes the path to Utils.resolveLocalImageFile with this adapter's context. Callers treat a
	 * null result, or a file that does not exist, as no image.
	 */
	private File resolveJournalCoverFile(String normalUrl) {
		return Utils.resolveLocalImageFile(mContext, normalUrl);
	}
}
