/*
 * Builds the list rows for journal entries from a cursor, with a fixed new-entry row at position 0
 * and, at every other position, one of three layouts: locked, text-only or photo. The constructor
 * fills a map of each entry's first attached photo with a single database query. getView combines
 * that map with a cached preview derived from the entry's HTML body to decide whether a row gets a
 * cover image. Attached photos with an allowed remote URL are handed to a download worker, while
 * local files are loaded with Glide. Recycled views are reused only when probing their child ids
 * shows they already have the needed layout.
 */
package com.talteria.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talteria.android.glide.RoundTopCornersTransformation;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EntrySqlCursorAdapter extends SimpleCursorAdapter {
    /**
     * Three view types, matching getViewTypeCount; text and photo rows share VIEW_TYPE_ENTRY,
     * which is why getView probes recycled views before reusing them.
     */
    private static final int VIEW_TYPE_NEW_ENTRY = 0;
    private static final int VIEW_TYPE_LOCKED = 1;
    private static final int VIEW_TYPE_ENTRY = 2;
	private static final int PREVIEW_CACHE_MAX_ENTRIES = 300;
	
	/**
	 * Filled only in the constructor; an entry missing from this map is treated by getView as
	 * having no attached photo.
	 */
	private final Map<Long, EntryAttachedPhotoInfo> mEntryFirstAttachedPhotoCache = new LinkedHashMap<>();
	/**
	 * Access-ordered map: each get moves a preview to the end, and removeEldestEntry drops the
	 * least recently read one once a put takes the size past 300, so the 301st distinct entry
	 * evicts the oldest.
	 */
	private final Map<Long, EntryPreview> mEntryPreviewCache = new LinkedHashMap<Long, EntryPreview>(
		PREVIEW_CACHE_MAX_ENTRIES + 1,
		0.75f,
		true
	) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, EntryPreview> eldest) {
			return size() > PREVIEW_CACHE_MAX_ENTRIES;
		}
	};
	
	private Context mContext;
	/**
	 * The cursor passed to the constructor; getView and getItemViewType both move its position
	 * before reading a row.
	 */
	private Cursor mCurrentCursor;
	
	public EntrySqlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mCurrentCursor = c;
		mContext = context;
		preloadEntryFirstPhotoCache();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Position 0 is always the new-entry row and reads no cursor data; later positions read
		// the cursor row with the same index. The button reports -1 as the selected id, and
		// mContext must be an EntriesActivity or the click throws ClassCastException.
		if (position == 0) {
			if (v == null || v.findViewById(R.id.new_entry_button) == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.entry_cover_new_entry, parent, false);
			}			
			View nb = v.findViewById(R.id.new_entry_button);
			View.OnClickListener c = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((EntriesActivity) mContext).onEntrySelected(-1L);
				}
			};
			nb.setOnClickListener(c);	
			return v;
		}

		// position the cursor so it can be read from ...
		mCurrentCursor.moveToPosition(position);
		final long entryId = mCurrentCursor.getLong(mCurrentCursor.getColumnIndex("_id"));
		// A locked row shows only title and date; its body is never read.
		if (mCurrentCursor.getInt(mCurrentCursor.getColumnIndex("locked")) > 0) {
			if (v == null || !isLockedEntryLayout(v)) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.entry_cover_locked_for_list, parent, false);
			}
		} else {
			String content = mCurrentCursor.getString(mCurrentCursor.getColumnIndexOrThrow("editBody"));
			int modifiedIndex = mCurrentCursor.getColumnIndex("modified");
			// Without a modified column every preview is stamped 0, so a cached preview keeps
			// being reused until evicted even if the body changes.
			long modifiedAt = modifiedIndex >= 0 ? mCurrentCursor.getLong(modifiedIndex) : 0L;
			EntryPreview preview = getOrBuildPreview(entryId, modifiedAt, content);
			String imageSrc = preview.inlineImageSrc;
			String entrySnippet = preview.plainBodySnippet;
			EntryAttachedPhotoInfo firstAttachedPhoto = mEntryFirstAttachedPhotoCache.get(entryId);
			// An attached photo takes priority: the inline image is resolved only when there is
			// none and the body has an img src, and it must then resolve to a local file that
			// exists.
			File coverImageFile = (firstAttachedPhoto != null || imageSrc == null || imageSrc.length() <= 0)
				? null
				: resolveEntryImageFile(resolveInlineImageSource(imageSrc));
			if (coverImageFile != null && !coverImageFile.exists()) {
				coverImageFile = null;
			}
			// Photo layout when either source produced a cover; otherwise the text layout.
			boolean hasPhotoEntryLayout = firstAttachedPhoto != null || coverImageFile != null;
			if (!hasPhotoEntryLayout) {
				if (v == null || !isTextEntryLayout(v)) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.entry_cover_for_list, parent, false);
				}
			} else {
				if (v == null || !isPhotoEntryLayout(v)) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.entry_cover_photo_for_list, parent, false);
				}
				ImageView imageView = v.findViewById(R.id.entry_photo);
				// A new holder is attached on every call; the image view is tagged with the row
				// position, the same position given to the download worker.
				ViewHolder vh = new ViewHolder();
				vh.entryCoverImage = imageView;
				v.setTag(vh);
				vh.entryCoverImage.setTag(position);

				// Requested size in pixels for Glide's override, applied before the centre crop
				// and the top corners rounded by 3.
				int targetWidth = 308;
				int targetHeight = 155;
				if (firstAttachedPhoto != null) {
					String photoLargeUrl = firstAttachedPhoto.largeUrl;
					if (photoLargeUrl != null && photoLargeUrl.startsWith("http")) {
						// A remote cover is not loaded here, so a recycled row drops the image it
						// showed, or was still loading, for another entry.
						Glide.with(mContext).clear(imageView);
						imageView.setImageDrawable(null);
					}
					// Allowed remote URLs are queued for download rather than loaded here, while a
					// remote URL that fails the check leaves the view cleared and queues nothing.
					// A null or non-http URL is treated as a local path, and a null path resolves
					// to no file and clears the image.
					if (Utils.isAllowedRemoteImageUrl(photoLargeUrl)) {
						EntryLargePhotoDownloadWorker.enqueue(mContext, firstAttachedPhoto.photoId, position);
					} else if (photoLargeUrl == null || !photoLargeUrl.startsWith("http")) {
						File imageFile = resolveEntryImageFile(photoLargeUrl);
						if (imageFile != null && imageFile.exists()) {
							imageView.setBackgroundResource(R.drawable.jc_bg_grey_full);
							// Using the current drawable as the placeholder, with no animation,
							// keeps the row from blanking while the file loads.
							RequestOptions requestOptions = new RequestOptions()
								.override(targetWidth, targetHeight)
								.transform(new CenterCrop(), new RoundTopCornersTransformation(3))
								.dontAnimate()
								.placeholder(imageView.getDrawable());
							Glide.with(mContext)
								.load(imageFile)
								.apply(requestOptions)
								.into(imageView);
						} else {
							imageView.setImageDrawable(null);
						}
					}
				} else {
					// Inline-image cover; coverImageFile was already checked to exist above.
					imageView.setBackgroundResource(R.drawable.jc_bg_grey_full);
					RequestOptions requestOptions = new RequestOptions()
						.override(targetWidth, targetHeight)
						.transform(new CenterCrop(), new RoundTopCornersTransformation(3))
						.dontAnimate()
						.placeholder(imageView.getDrawable());
					Glide.with(mContext)
						.load(coverImageFile)
						.apply(requestOptions)
						.into(imageView);
				}
			}
			TextView text = v.findViewById(R.id.entry_snippet);
			text.setText(entrySnippet);
		}

		// pull out the fields and apply to view
		TextView title = v.findViewById(R.id.entry_title);
		TextView date = v.findViewById(R.id.entry_date);
		String entryTitle = mCurrentCursor.getString(mCurrentCursor.getColumnIndexOrThrow("title"));
		// An empty title shows as Untitled; created is read as epoch milliseconds and formatted in
		// the device's long date style.
		title.setText(entryTitle.equals("") ? "Untitled" : entryTitle );
		long created = mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("created"));
		date.setText(DateFormat.getDateInstance(DateFormat.LONG).format(created));
		return v;
	}

	@Override
    public int getItemViewType(int position) {
		if (position == 0) {
			return VIEW_TYPE_NEW_ENTRY;
		}
		// Moving the cursor here changes its position too; a null or closed cursor, or a position
		// it cannot reach, counts as a normal entry.
		if (mCurrentCursor != null
			&& !mCurrentCursor.isClosed()
			&& mCurrentCursor.moveToPosition(position)
			&& mCurrentCursor.getInt(mCurrentCursor.getColumnIndex("locked")) > 0) {
			return VIEW_TYPE_LOCKED;
		}
        return VIEW_TYPE_ENTRY;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

	public static class ViewHolder {
		ImageView entryCoverImage;
	}

	/**
	 * Reuses the cached preview only when its modifiedAt matches. Otherwise it parses the body as
	 * an HTML fragment, keeps the first img src, strips all img elements and takes at most 300
	 * characters of visible text: a 450-character text gives 300, a 120-character text gives all
	 * 120. A null or empty body yields no image and an empty snippet.
	 */
	private EntryPreview getOrBuildPreview(long entryId, long modifiedAt, String content) {
		EntryPreview existing = mEntryPreviewCache.get(entryId);
		if (existing != null && existing.modifiedAt == modifiedAt) {
			return existing;
		}
		String imageSrc = null;
		String plainBodySnippet = "";
		if (content != null && content.length() > 0) {
			Document fragment = Jsoup.parseBodyFragment(content);
			Element firstImage = fragment.selectFirst("img[src]");
			if (firstImage != null) {
				imageSrc = firstImage.attr("src");
			}
			fragment.select("img").remove();
			String plainBody = fragment.body().text();
			plainBodySnippet = plainBody.substring(0, plainBody.length() <= 300 ? plainBody.length() : 300);
		}
		EntryPreview preview = new EntryPreview(modifiedAt, imageSrc, plainBodySnippet);
		mEntryPreviewCache.put(entryId, preview);
		return preview;
	}

	private void preloadEntryFirstPhotoCache() {
		if (mCurrentCursor == null || mCurrentCursor.isClosed()) {
			return;
		}
		List<Long> entryIds = new ArrayList<>();
		// The starting position is restored after the walk, so callers find the cursor where they
		// left it.
		int startingPosition = mCurrentCursor.getPosition();
		if (mCurrentCursor.moveToFirst()) {
			int entryIdIndex = mCurrentCursor.getColumnIndex("_id");
			while (!mCurrentCursor.isAfterLast()) {
				if (entryIdIndex >= 0) {
					long entryId = mCurrentCursor.getLong(entryIdIndex);
					// Only positive ids are collected; an empty result returns before any database
					// access.
					if (entryId > 0) {
						entryIds.add(entryId);
					}
				}
				mCurrentCursor.moveToNext();
			}
		}
		mCurrentCursor.moveToPosition(startingPosition);
		if (entryIds.isEmpty()) {
			return;
		}

		// Joins the ids into one list such as 12,15,40 so a single query covers every entry.
		StringBuilder entryIdsCsv = new StringBuilder();
		for (int i = 0; i < entryIds.size(); i++) {
			if (i > 0) {
				entryIdsCsv.append(',');
			}
			entryIdsCsv.append(entryIds.get(i));
		}
		TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());
		db.open();
		Cursor photoCursor = null;
		try {
			photoCursor = db.fetchFirstAttachedPhotosForEntries(entryIdsCsv.toString());
			if (photoCursor != null && photoCursor.moveToFirst()) {
				int entryIdIndex = photoCursor.getColumnIndex("localEntryId");
				int photoIdIndex = photoCursor.getColumnIndex("_id");
				int largeUrlIndex = photoCursor.getColumnIndex("largeUrl");
				while (!photoCursor.isAfterLast()) {
					long entryId = photoCursor.getLong(entryIdIndex);
					long photoId = photoCursor.getLong(photoIdIndex);
					String largeUrl = photoCursor.getString(largeUrlIndex);
					// If the query returned several rows for one entry, the last one read replaces
					// the earlier ones.
					mEntryFirstAttachedPhotoCache.put(entryId, new EntryAttachedPhotoInfo(photoId, largeUrl));
					photoCursor.moveToNext();
				}
			}
		} finally {
			if (photoCursor != null && !photoCursor.isClosed()) {
				photoCursor.close();
			}
			// Runs after the photo cursor is closed, whether or not the query threw.
			db.close();
		}
	}

	private String resolveInlineImageSource(String imageSrc) {
		if (imageSrc == null || imageSrc.length() == 0) {
			return null;
		}
		if (imageSrc.startsWith("file://")) {
			return imageSrc.substring("file://".length());
		}
		if (imageSrc.startsWith("/")) {
			return imageSrc;
		}
		if (imageSrc.startsWith("http")) {
			TalteriaApplication app = (TalteriaApplication) mContext.getApplicationContext();
			String mappedLocalPath = app.getImagePathFromInlineImageMap(imageSrc);
			if (mappedLocalPath != null && !mappedLocalPath.equals(imageSrc)) {
				return mappedLocalPath;
			}
			int slashIndex = imageSrc.lastIndexOf('/');
			String candidateName = (slashIndex >= 0 && slashIndex < imageSrc.length() - 1)
				? imageSrc.substring(slashIndex + 1)
				: imageSrc;
			int queryIndex = candidateName.indexOf('?');
			String localName = queryIndex >= 0 ? candidateName.substring(0, queryIndex) : candidateName;
			File candidate = Utils.resolveLocalImageFile(mContext, localName);
			return (candidate != null && candidate.exists()) ? candidate.getAbsolutePath() : null;
		}
		File localEntryFile = Utils.resolveLocalImageFile(mContext, imageSrc);
		if (localEntryFile != null && localEntryFile.exists()) {
			return localEntryFile.getAbsolutePath();
		}
		// A relative name with no existing file is returned unchanged, and resolveEntryImageFile
		// then resolves it through the same helper.
		return imageSrc;
	}

	private File resolveEntryImageFile(String imageSrc) {
		// Remote URLs never map to a file here; callers handle them separately.
		if (imageSrc == null || imageSrc.length() == 0 || imageSrc.startsWith("http")) {
			return null;
		}
		return Utils.resolveLocalImageFile(mContext, imageSrc);
	}

	private boolean isPhotoEntryLayout(View view) {
		return view.findViewById(R.id.entry_photo) != null;
	}

	private boolean isTextEntryLayout(View view) {
		return view.findViewById(R.id.entry_snippet) != null && view.findViewById(R.id.entry_photo) == null;
	}

	/**
	 * Locked rows are recognised by having a title but none of the snippet, photo or new-entry
	 * views.
	 */
	private boolean isLockedEntryLayout(View view) {
		return view.findViewById(R.id.entry_title) != null
			&& view.findViewById(R.id.entry_snippet) == null
			&& view.findViewById(R.id.entry_photo) == null
			&& view.findViewById(R.id.new_entry_button) == null;
	}

	/**
	 * Immutable preview; modifiedAt is the cursor value it was built from and decides whether
	 * getOrBuildPreview may reuse it.
	 */
	private static final class EntryPreview {
		private final long modifiedAt;
		private final String inlineImageSrc;
		private final String plainBodySnippet;

		private EntryPreview(long modifiedAt, String inlineImageSrc, String plainBodySnippet) {
			this.modifiedAt = modifiedAt;
			this.inlineImageSrc = inlineImageSrc;
			this.plainBodySnippet = plainBodySnippet;
		}
	}

	/**
	 * First attached photo of an entry: its id, which is handed to the download worker, and its
	 * large image URL or local path.
	 */
	private static final class EntryAttachedPhotoInfo {
		private final long photoId;
		private final String largeUrl;

		private EntryAttachedPhotoInfo(long photoId, String largeUrl) {
			this.photoId = photoId;
			this.largeUrl = largeUrl;
		}
	}
}
