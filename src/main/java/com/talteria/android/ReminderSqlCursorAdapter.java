/*
 * Builds each row of the reminders list from a cursor. The first position is always a "new
 * reminder" cell whose button calls createReminder on the hosting RemindersListActivity. Every
 * other position moves the stored cursor to the same index and builds one description line from
 * the frequency, the day and the time. The context passed in must be a RemindersListActivity,
 * since both the button and the pro check cast it.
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

public class ReminderSqlCursorAdapter extends SimpleCursorAdapter {

	public static class ViewHolder {
		ImageView entryCoverImage;
	}

	private Cursor mCurrentCursor;
	private Context mContext;

	public ReminderSqlCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mCurrentCursor = c;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 0 never reads the cursor; it always shows the create button.
		if (position == 0) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cellView = inflater.inflate(R.layout.entry_cover_new_entry,
					null);
			TextView text = (TextView) cellView
					.findViewById(R.id.new_entry_text);
			text.setText(R.string.new_reminder);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					((RemindersListActivity) mContext).createReminder();
				}
			};
			cellView.findViewById(R.id.new_entry_button).setOnClickListener(listener);
			return cellView;
		}

		mCurrentCursor.moveToPosition(position);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cellView = inflater.inflate(R.layout.reminder_for_list, null);
		TextView text = (TextView) cellView
				.findViewById(R.id.reminder_description);
		String frequency = mCurrentCursor.getString(mCurrentCursor.getColumnIndexOrThrow("frequency"));
		String description = "";
		if(frequency.equals("daily"))
			description = "Every day ";
		else if (frequency.equals("bidaily"))
			description = "Every other day ";
		else if (frequency.equals("weekly")) {
			// Weekly rows fold the weekday into the table's range. With a 7-entry table, 9 becomes
			// 2, and -3 stays -3 after Java's %, so the next check adds 7 to give 4.
			int weekDay = mCurrentCursor.getInt(mCurrentCursor
					.getColumnIndexOrThrow("weekday"));
			// Ensure weekday is within range and not negative
			if (weekDay < 0 || weekDay >= Common.WEEKDAYS.length)
				weekDay = weekDay % Common.WEEKDAYS.length;
			if (weekDay < 0)
				weekDay += Common.WEEKDAYS.length;
			description = "Every " + Common.WEEKDAYS[weekDay] + " ";
		}
		else {
			int monthDay = mCurrentCursor.getInt(mCurrentCursor.getColumnIndexOrThrow("day"));
			// Monthly rows, and rows with any unknown frequency, use day 1 when the stored day
			// falls outside the suffix table, before the suffix lookup.
			if (monthDay < 0 || monthDay >= Common.DAY_NUMBER_SUFFIXES.length)
				monthDay = 1;
			description = "Every month on the " + monthDay
					+ Common.DAY_NUMBER_SUFFIXES[monthDay] + " ";
		}
		String timeText;
		// Pro users see the exact formatted time after "at "; free users see the text mapped from
		// the stored general time.
		if(((RemindersListActivity)mContext).getApp().isUserPro()) {
			int hour = mCurrentCursor.getInt(mCurrentCursor
					.getColumnIndexOrThrow("hour"));
			int min = mCurrentCursor.getInt(mCurrentCursor
					.getColumnIndexOrThrow("minute"));
			timeText = Utils.formatTime(hour, min);
			description += "at " + timeText;
		}
		else {
			String generalTime = mCurrentCursor.getString(mCurrentCursor
					.getColumnIndexOrThrow("general_time"));
			timeText = (String) Common.REMINDER_GENERAL_TIME_DISPLAY.get(generalTime);
			description += timeText;
		}

		text.setText(description);
		return cellView;
	}
}
