package com.talteria.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** 
 * SimpleCursorAdapter extension that is used to extend the base ListAdapter to 
 * display alphabetical headings to the user 
 */
public class EntryTagSqlCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	
	private int[] usedSectionNumbers;
	private AlphabetIndexer indexer;
	private Map<Integer, Integer> sectionToPosition;
	private Map<Integer, Integer> sectionToOffset;
	private Cursor mCurrentCursor;
	private Context mContext;
	private long mLocalEntryId;
	
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;

	/**
	 * Standard Constructor 
	 * 
	 * @param context The context for the activity
	 * @param layout The layout of the list items
	 * @param cursor The cursor to be used by the cursor adapter
	 * @param from The list of columns for the cursor
	 * @param to The list of the elements of the layout (TextViews)
	 * @param localEntryId The local id of the entry whose tags are checked
	 */
	public EntryTagSqlCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, long localEntryId) {
		super(context, layout, cursor, from, to);
		mCurrentCursor = cursor;
		mContext = context;
		mLocalEntryId = localEntryId;
		// set up the indexer 
		indexer = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow("name"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		// set up the needed maps (TreeMap and HashMap)
		
		// Use a TreeMap here to retain the sort order of sections 
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		
		// go through cursor for each section and get position
		int offset;
		// Walking backwards leaves each section mapped to its first (lowest) cursor row, because
		// earlier rows overwrite later ones.
		for (offset = super.getCount() -1; offset >= 0; offset--) {
			sectionToPosition.put(indexer.getSectionForPosition(offset), offset);
		}
		
		// set up the 'offset' for headers for every alphabetical section/headers
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		offset = 0;
		// TreeMap keys come out in ascending section order, so a section's offset equals the
		// number of headers before it: with sections A, C, F the offsets are 0, 1, 2.
		for(Integer section : sectionToPosition.keySet()) {
			sectionToOffset.put(section, offset);
			usedSectionNumbers[offset] = section;
			offset++;
		}
		// add headers onto map as mapped to the correct offset
		for(Integer section : sectionToPosition.keySet()) {
			// Moving each first row down by its offset gives the list position of that section's
			// header: if C starts at cursor row 3 with offset 1, its header sits at list position
			// 4.
			sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
		}
	}

	/**
	 * Handles how the view is to be delivered to the ListView
	 * 
	 * @param position The position of the item within the adapter 
	 * @param convertView The view to display 
	 * @param parent The parent to which this view is attached
	 * 
	 * @return View
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if(getItemViewType(position) == TYPE_HEADER) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (view == null) {
				view = inflater.inflate(R.layout.tag_list_header, parent, false);
			}
			// The header text is the indexer's letter for this row's section number.
			String header = (String) getSections()[getSectionForPosition(position)];
			((TextView)view.findViewById(R.id.header)).setText(header);
		} else {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 view = inflater.inflate(R.layout.tag_for_list_active, null);
			}
			
			int cursorPos = getDataCursorPosition(position);
			// The shared cursor is repositioned on every bind, so its current row only holds
			// during this call.
			mCurrentCursor.moveToPosition(cursorPos);
			
			long rowId = mCurrentCursor.getLong(mCurrentCursor.getColumnIndexOrThrow("_id"));
			String tagName = mCurrentCursor.getString(mCurrentCursor.getColumnIndexOrThrow("name"));

			//Check if this tag is already attached to the entry
			//Attached tags use the active layout, the others the inactive one
	        TalteriaDbAdapter mDbHelper = TalteriaDbAdapter.getInstance(mContext.getApplicationContext());
	        // The adapter opens and closes the helper for each data row, costing one database
	        // query per row drawn.
	        mDbHelper.open();
	        
	        boolean entryHasTag = mDbHelper.doesEntryHaveTag(mLocalEntryId, rowId);

	        mDbHelper.close();
	        
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The row layout is inflated again on every bind and convertView is dropped, because
	        // the active and inactive rows use different layouts.
	        if (entryHasTag) {
				view = inflater.inflate(R.layout.tag_for_list_active, null);
	        } else {
				view = inflater.inflate(R.layout.tag_for_list_inactive, null);
				
				TextView tname = (TextView)view.findViewById(R.id.tag_name);
				ViewHolder holder = new ViewHolder();
				holder.tagName = tname;
				view.setTag(holder);
				// The cursor row is stored on the name view so the click handler can find the tag
				// without this bind's locals.
				holder.tagName.setTag(cursorPos);
				
				//Listener to recognize when the tag is tapped
				//The tag should only be added to the entry if it is not attached
				//If a user taps a tag that is already attached, do nothing
				View.OnClickListener listen = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// handleAddExistingTag takes this value as a position in the
							// activity's tag cursor.
							Integer cursorPos = (Integer) view.getTag();
							((EntryTagsActivity) mContext).handleAddExistingTag(cursorPos);
					}
				};
				holder.tagName.setOnClickListener(listen);
	        }
			
				
			((TextView)view.findViewById(R.id.tag_name)).setText(tagName);
		}	
		
		return view;
	}
	
	@Override
	public int getCount() {
		// One extra row per used section for its header; an empty cursor shows nothing, not a lone
		// header.
		return (super.getCount() != 0) ? super.getCount() + usedSectionNumbers.length : 0; 
	}
	
	public Object getItem(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			return super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
		}
		return null;
	}
	
	/**
	 * Subtracts the headers before this section plus the section's own header: with offset 1, list
	 * position 5 maps to cursor row 3.
	 */
	protected int getDataCursorPosition(int position) {
		return position - sectionToOffset.get(getSectionForPosition(position)) - 1;
	}
		
	@Override
	public int getPositionForSection(int section) {
		// if section is not in array, go forward until there is a position found
		if (!sectionToOffset.containsKey(section)) {
			int i = 0;
			int maxSection = usedSectionNumbers.length;
			// Requested letters with no tags jump to the next used section; past the last one, the
			// end of the list is returned.
			while ((i < maxSection) && (section > usedSectionNumbers[i])) {
				i++;
			}
			if (i == maxSection)
				return getCount();
			return indexer.getPositionForSection(usedSectionNumbers[i]) + sectionToOffset.get(usedSectionNumbers[i]);
		}
		return indexer.getPositionForSection(section) + sectionToOffset.get(section);
	}
	
	@Override
	public int getSectionForPosition(int position) {
		int i = 0;
		int maxSection = usedSectionNumbers.length;
		// Finds the last section whose header position is at or before this position. Position 0
		// is always the first header, so i is at least 1 whenever the list is not empty.
		while ((i < maxSection) && (position >= sectionToPosition.get(usedSectionNumbers[i]))) {
			i++;
		}
		return usedSectionNumbers[i-1];
	}
	
	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}
	
	@Override
	public int getItemViewType(int position) {
		// A row is a header exactly when it is the first list position of its section.
		if (position == getPositionForSection(getSectionForPosition(position)))
			return TYPE_HEADER;
		return TYPE_NORMAL;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	public static class ViewHolder {
		TextView tagName;
	}
}
