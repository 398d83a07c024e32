/*
 * Builds one settings row per data map, with the row layout chosen by that map's "is_switch"
 * value. Switch rows bind a toggle whose changes go back to the hosting SettingsListActivity by
 * list position. Other rows show a title and a grey info text. The Roboto font is loaded once per
 * adapter and applied to both text views of every row.
 */
package com.talteria.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Our Roboto Adapter extends the normal SimpleAdapter to
 * inflate the settings rows itself (including the setting
 * of the text) and show them in the Roboto font
 */
public class RobotoAdapter extends SimpleAdapter {

	private Context mContext;
	/**
	 * The same list passed to the superclass, read here by position to build each row.
	 */
	private List<? extends Map<String, ?>> data;
	private Typeface mFont;
	
	/**
	 * Holds the toggle of a switch row and is stored as that row's view tag.
	 */
	public static class ViewHolder {
        CompoundButton toggle;
    }
	
	public RobotoAdapter(
		Context context, 
		List<? extends Map<String,?>> data, 
		int resource, 
		String[] from, 
		int[] to) {
		
		super(context, data, resource, from, to);
		mContext = context;
		mFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.data = data;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each map must hold string values under "is_switch", "title" and "info".
		@SuppressWarnings("unchecked")
		Map<String, String> thisItem = (Map<String, String>)data.get(position);
		
		if(thisItem.get("is_switch").equals("true")) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // convertView is never reused, so each call inflates and binds a new row.
	        View rowView = inflater.inflate(R.layout.settings_switch_list_item, null);
	                
			TextView title = (TextView)rowView.findViewById(R.id.list_item_title);
			CompoundButton info = (CompoundButton)rowView.findViewById(R.id.list_item_toggle);
						
			title.setText(thisItem.get("title"));
			// The toggle is checked only when "info" is exactly "On". It is set before the
			// listener is attached, so this initial state sends no callback.
			info.setChecked(thisItem.get("info").equals("On"));
			info.setTextColor(Color.GRAY);
			
			title.setTypeface(mFont);
			info.setTypeface(mFont);

			final ViewHolder holder = new ViewHolder();
			
			holder.toggle = info;
						
			rowView.setTag(holder);
			
			// The list position is stored on the toggle so the shared listener can report which
			// row changed.
			holder.toggle.setTag(position);
            
	        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
					// Casting mContext requires this adapter to be built with a
					// SettingsListActivity as its context.
					Integer position = (Integer) buttonView.getTag();
					
					((SettingsListActivity)mContext).onToggleClicked(position, isChecked);
				}
			};
						
		    holder.toggle.setOnCheckedChangeListener(listener);
		    
			return rowView;
		}
		else {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.settings_complex_list_item, null);
			
			TextView title = (TextView)rowView.findViewById(R.id.list_item_title);
			TextView info = (TextView)rowView.findViewById(R.id.list_item_info);
						
			title.setText(thisItem.get("title"));
			info.setText(thisItem.get("info"));
			info.setTextColor(Color.GRAY);
			
			title.setTypeface(mFont);
			info.setTypeface(mFont);

			return rowView;
		}
	}
}
