/*
 * Lets the user create or edit one reminder for a journal and writes it through TalteriaDbAdapter.
 * onCreate loads the reminder row, or defaults for a new one, and fills the checkboxes and four
 * spinners. Listeners copy each choice back into the fields, and saveReminder passes those fields
 * to the create or update call for pro or free users. The chosen hour and minute live in static
 * fields so the static TimePickerFragment can read and change them. onResume starts an auto-sync
 * with this activity as listener, and its completion sends the user to the journal list if the
 * journal was deleted or locked.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderEdit extends LockingFragmentActivity implements AsyncTaskCompleteListener<Boolean> {

	/**
	 * Static so TimePickerFragment, a static nested class, can read the current time as the picker
	 * default and write the user's choice back; it reaches mSelectedTime through its activity.
	 */
	private static int mSelectedHour;
	private static int mSelectedMinute;
	private TextView mSelectedTime;
	private CheckBox mSendEmailCheckbox;
	private CheckBox mSendMobileCheckbox;
	private LinearLayout mWhatWeekDaySection;
	private LinearLayout mWhatMonthDaySection;
	private LinearLayout mTimeOfDaySection;
	private LinearLayout mGeneralTimeOfDaySection;
	private Spinner mWhatWeekDaySpinner;
	private Spinner mWhatMonthDaySpinner;
	private Spinner mHowOftenSpinner;
	private Spinner mGeneralTimeSpinner;
	/**
	 * Frequency code stored in the row: one of "daily", "bidaily", "weekly" or "monthly", matching
	 * how-often spinner positions 0 to 3.
	 */
	private String mFrequency;
	private boolean mSendEmail;
	private boolean mSendMobile;
	/**
	 * Coarse delivery time used for free users: "morning", "noon" or "evening"; empty for a new
	 * reminder until the spinner listener sets it.
	 */
	private String mGeneralTime;
	/**
	 * mWeekDay is the week-day spinner index, 0 for Sunday to 6 for Saturday; mMonthDay runs from
	 * 1 to 31, one more than its spinner index.
	 */
	private int mWeekDay;
	private int mMonthDay;
	private Button mSaveButton;
	/**
	 * Id of the reminder being edited; a value of 0 or below means a new reminder is being
	 * created.
	 */
	private long mRowId;
	private long mLocalJournalId;
	private TalteriaDbAdapter mDbHelper;
	/**
	 * Set only by saveReminder when neither notification method is chosen; shown in a toast in
	 * place of the generic failure text.
	 */
	private String mErrorMsg;

	@Override
	public void onTaskPreExecute() {}

	@Override
	public void onTaskComplete(Boolean result) {
		if(result == true)
			getApp().setLastSyncTime(System.currentTimeMillis());
		updateLocalValues();
	}
	
	/**
	 * Update variables and change views based on local data
	 */
	private void updateLocalValues() {
		// Check if journal has been deleted or locked
		if(mDbHelper != null && mDbHelper.isOpen() && mLocalJournalId > 0) {
			boolean deleted = false;
			boolean locked = false;
			Cursor c = mDbHelper.fetchJournal(mLocalJournalId);
			// Check if the journal is still in local database, if not, return to journal list
			if(c.moveToFirst()) {
				mLocalJournalId = c.getLong(c.getColumnIndexOrThrow("_id"));
				locked = c.getLong(c.getColumnIndexOrThrow("locked")) > 0;
				deleted = c.getString(c.getColumnIndexOrThrow("status")).equals("DEL");
			}
		    // Clean up cursor
		    c.close();
			// A missing row leaves both flags false, so only a row that still exists and is marked
			// DEL or locked sends the user away. CLEAR_TOP with SINGLE_TOP reuses an existing
			// journal list and drops the activities above it.
			if(deleted || locked) {
				getApp().setShouldSync(false);
				Intent i = new Intent(this, JournalListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Open database
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        // Opened here and closed in onDestroy; every query in this activity relies on it being
        // open.
        mDbHelper.open();
        
        setContentView(R.layout.reminder_edit);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowTitleEnabled(true);
        }
        else {
	        // Without an action bar the window is sized by hand: at most 636 dp wide, otherwise
	        // full width. Example: 1280 px at 320 dpi gives 1280 / 2 = 640 dp, which is over 636,
	        // so the width becomes 636 × 2.0 + 0.5, truncated to 1272 px.
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	        params.copyFrom(getWindow().getAttributes());
	        /* explicitly set layout width (636dp to pixels) */
	        DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	float widthInPixels = metrics.widthPixels;
	    	float widthInDp = widthInPixels / (metrics.densityDpi / 160f);
	        if(widthInDp > 636) {
	            params.width = (int) (636 * metrics.density + 0.5f);
	        }
	        else {
	            params.width = WindowManager.LayoutParams.MATCH_PARENT;
	        }
	        getWindow().setAttributes(params);
        }
        Typeface tfRobotoRegular = Typefaces.get(this, "Roboto-Regular");

		// Intent extras take priority over saved state; a missing _id extra gives -1, so the
		// screen opens in create mode.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mRowId = extras.getLong("_id", -1);
			mLocalJournalId = extras.getLong("journalId");
		}
		else if(savedInstanceState != null) {
			mLocalJournalId = (Long) savedInstanceState.getSerializable("journalId");
			mRowId = (Long) savedInstanceState.getSerializable("_id");
		}
		
		// Change title by environment
		if(mRowId > 0) {
			setTitle(R.string.edit_reminder);

		}
		else {
			setTitle(R.string.create_reminder);
		}
		
		mSendEmailCheckbox = (CheckBox)findViewById(R.id.checkbox_send_email);
		mSendMobileCheckbox = (CheckBox)findViewById(R.id.checkbox_send_mobile);
		mWhatWeekDaySection = (LinearLayout)findViewById(R.id.what_week_day_section);
		mWhatMonthDaySection = (LinearLayout)findViewById(R.id.what_month_day_section);
		mGeneralTimeOfDaySection = (LinearLayout)findViewById(R.id.general_time_section);
		mTimeOfDaySection = (LinearLayout)findViewById(R.id.time_picker_section);
		mSelectedTime = (TextView)findViewById(R.id.selected_time);

		if(mRowId > 0) {
			// Edit mode: the stored row seeds the fields and the checkbox and time views; the
			// spinners are set from these fields further down.
			Cursor c = mDbHelper.fetchReminder(mRowId);
			mSendEmail = c.getLong(c.getColumnIndexOrThrow("send_email")) > 0;
			mSendMobile = c.getLong(c.getColumnIndexOrThrow("send_mobile")) > 0;
			mSendEmailCheckbox.setChecked(mSendEmail);
			mSendMobileCheckbox.setChecked(mSendMobile);
			mSelectedHour = c.getInt(c.getColumnIndexOrThrow("hour"));
			mSelectedMinute = c.getInt(c.getColumnIndexOrThrow("minute"));
			mSelectedTime.setText(Utils.formatTime(mSelectedHour,mSelectedMinute));
			mGeneralTime = c.getString(c.getColumnIndexOrThrow("general_time"));
			mWeekDay = c.getInt(c.getColumnIndexOrThrow("weekday"));
			mMonthDay = c.getInt(c.getColumnIndexOrThrow("day"));
			mFrequency = c.getString(c.getColumnIndexOrThrow("frequency"));
			c.close();
		}
		else {
			// New reminder defaults: mobile only, the current time of day, Sunday, the 1st of the
			// month and daily.
			mSendEmail = false;
			mSendMobile = true;
			mSendMobileCheckbox.setChecked(mSendMobile);
			final Calendar c = Calendar.getInstance();
			mSelectedHour = c.get(Calendar.HOUR_OF_DAY);
			mSelectedMinute = c.get(Calendar.MINUTE);
			mSelectedTime.setText(Utils.formatTime(mSelectedHour,mSelectedMinute));
			mGeneralTime = "";
			mWeekDay = 0;
			mMonthDay = 1;
			mFrequency = "daily";
		}

		mHowOftenSpinner = (Spinner) findViewById(R.id.how_often_spinner);
		String[] howOften = {"Remind me every day", "Remind me every other day", "Remind me every week", "Remind me every month"};
		ArrayAdapter<String> frequencyDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, howOften);
		frequencyDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mHowOftenSpinner.setAdapter(frequencyDataAdapter);
		// Maps the spinner position to a frequency code and shows the sections that frequency
		// needs. Pro users get the exact time picker and free users the general time spinner. Only
		// weekly shows the weekday section and only monthly the month-day section; positions 0 and
		// 1 hide both.
		mHowOftenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	String[] frequencies = {"daily", "bidaily", "weekly", "monthly"};
	    		mFrequency = frequencies[position];
	    		if(getApp().isUserPro())
					mTimeOfDaySection.setVisibility(View.VISIBLE);
	    		else
					mGeneralTimeOfDaySection.setVisibility(View.VISIBLE);
		    	if(position == 0 || position == 1) {
		    		mWhatWeekDaySection.setVisibility(View.GONE);
					mWhatMonthDaySection.setVisibility(View.GONE);
		    	}
		    	else if (position == 2) {
		    		mWhatWeekDaySection.setVisibility(View.VISIBLE);
	    			mWhatMonthDaySection.setVisibility(View.GONE);
		    	}
		    	else if (position == 3) {
		    		mWhatMonthDaySection.setVisibility(View.VISIBLE);
	    			mWhatWeekDaySection.setVisibility(View.GONE);
		    	}
		    	else {
		    		mWhatWeekDaySection.setVisibility(View.GONE);
					mWhatMonthDaySection.setVisibility(View.GONE);
		    	}
		    }

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		mGeneralTimeSpinner = (Spinner) findViewById(R.id.general_time_spinner);
		String[] generalTimeOfDay = {"Morning", "Noon", "Evening"};
		ArrayAdapter<String> generalTimeDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, generalTimeOfDay);
		generalTimeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mGeneralTimeSpinner.setAdapter(generalTimeDataAdapter);
		// Position 0 maps to "morning", 1 to "noon" and anything else to "evening"; saveReminder
		// sends this value for free users.
		mGeneralTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	if(position == 0)
		    		mGeneralTime = "morning";
		    	else if(position == 1)
		    		mGeneralTime = "noon";
		    	else
		    		mGeneralTime = "evening";
		    }

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		mWhatWeekDaySpinner = (Spinner) findViewById(R.id.what_week_day_spinner);
		String[] weekDays = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		ArrayAdapter<String> weekDayDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, weekDays);
		weekDayDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mWhatWeekDaySpinner.setAdapter(weekDayDataAdapter);
		mWhatWeekDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	mWeekDay = position;
		    }

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		mWhatMonthDaySpinner = (Spinner) findViewById(R.id.what_month_day_spinner);
		// Labels run "1" to "31"; the listener below adds one to the position, so position 0
		// stores day 1 and position 30 stores day 31.
		String[] month = new String[31];
		for(int i = 0; i < 31; ++i) {
			month[i] = "" + (i+1);
		}
		ArrayAdapter<String> monthDataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, month);
		monthDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mWhatMonthDaySpinner.setAdapter(monthDataAdapter);
		mWhatMonthDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	mMonthDay = position + 1;
		    }

			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		// Turns the stored frequency back into a spinner position; any code other than the first
		// three, including an unknown one, selects monthly (3).
		int frequencyIndex = 0;
		if(mFrequency.equals("daily"))
			frequencyIndex = 0;
		else if (mFrequency.equals("bidaily"))
			frequencyIndex = 1;
		else if (mFrequency.equals("weekly"))
			frequencyIndex = 2;
		else
			frequencyIndex = 3;
		mHowOftenSpinner.setSelection(frequencyIndex);
        int generalTimeOfDayIndex = 0;
        // An empty general time, as on a new reminder, selects Morning; the spinner's selection
        // callback then stores "morning" in mGeneralTime.
        if(mGeneralTime.equals("morning") || mGeneralTime.isEmpty())
            generalTimeOfDayIndex = 0;
        else if(mGeneralTime.equals("noon"))
            generalTimeOfDayIndex = 1;
        else
            generalTimeOfDayIndex = 2;
		mGeneralTimeSpinner.setSelection(generalTimeOfDayIndex);
        
		mWhatWeekDaySpinner.setSelection(mWeekDay);
		// The stored 1-based day is converted back to the 0-based spinner index.
		mWhatMonthDaySpinner.setSelection(mMonthDay - 1);
		
		mSaveButton = (Button)findViewById(R.id.save_button);
        mSaveButton.setTypeface(tfRobotoRegular);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View view) {
            	// On success the saved settings go into a "Create Reminder" analytics event, the
            	// sync dialog flag is cleared and the screen closes. On failure a toast shows
            	// mErrorMsg if it is set, otherwise the generic problem message.
            	boolean success = saveReminder();
            	if(success) {
            		try {
            			JSONObject props = new JSONObject();
            			props.put("periodicity", mFrequency);
            			props.put("hour", mSelectedHour);
            			props.put("minute", mSelectedMinute);
            			props.put("send_email", mSendEmail);
            			props.put("send_mobile", mSendMobile);
            			props.put("general_delivery_time", mGeneralTime);
            			props.put("week_day", mWeekDay);
            			props.put("month_day", mMonthDay);
            			getApp().trackMixpanelEvent("Create Reminder", props);
            		}
            		catch(JSONException e) {
            			e.printStackTrace();
            		}
            		getApp().setShowSyncDialog(false);
            		finish();
            	}
            	else if(mErrorMsg != null && !mErrorMsg.isEmpty())
            		Toast.makeText(ReminderEdit.this, mErrorMsg, Toast.LENGTH_LONG).show();
            	else
            		Toast.makeText(ReminderEdit.this, R.string.problem_saving_reminder, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    public void onCheckboxClicked(View view) {
        // Mirrors the clicked checkbox into mSendEmail or mSendMobile by view id; a click from any
        // other view changes nothing.
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
	        case R.id.checkbox_send_email:
	            if (checked)
	            	mSendEmail = true;
	            else 
	            	mSendEmail = false;
	            break;
	            
	        case R.id.checkbox_send_mobile:
	            if (checked)
	            	mSendMobile = true;
	            else
	            	mSendMobile = false;
	            break;
	            
	        default:
	        	break;
        }
	}
    
	public void showTimePickerDialog(View v) {
        // Shows the picker as a fragment dialog under the tag "timePicker".
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

		/**
		 * Opens a 12-hour TimePickerDialog preset to the static selected hour and minute, with
		 * this fragment as its listener.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the currently selected time as the default values for the picker
			return new TimePickerDialog(getActivity(), this, mSelectedHour, mSelectedMinute, false);
		}

		/**
		 * Writes the picked time to the activity's time view and the static fields, which
		 * saveReminder and the save analytics event then read.
		 */
		public void onTimeSet(TimePicker view, int hour, int minute) {
			((ReminderEdit) getActivity()).mSelectedTime.setText(Utils.formatTime(hour,minute));
			mSelectedHour = hour;
			mSelectedMinute = minute;
		}
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		// On a large screen layout only, the 636 dp width rule from onCreate is applied again,
		// because a change such as rotation alters the width in dp.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	        params.copyFrom(getWindow().getAttributes());
	        /* explicitly set layout width (636dp to pixels) */
	        DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	float widthInPixels = metrics.widthPixels;
	    	float widthInDp = widthInPixels / (metrics.densityDpi / 160f);
	        if(widthInDp > 636) {
	            params.width = (int) (636 * metrics.density + 0.5f);
	        }
	        else {
	            params.width = WindowManager.LayoutParams.MATCH_PARENT;
	        }
	        getWindow().setAttributes(params);
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item is offered only when editing an existing reminder; returning true shows
		// the menu either way.
		if(mRowId > 0) {
	    	MenuInflater menuInflater = getMenuInflater();
	    	menuInflater.inflate(R.menu.reminder_edit_menu, menu);
		}
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up navigation clears the app's should-sync flag and returns to the reminders list,
        	// reusing an existing list instance instead of stacking a new one.
        	getApp().setShouldSync(false);
			Intent i = new Intent(this, RemindersListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
        	return true;
        case R.id.reminder_delete:
        	AlertDialog.Builder warningAlert = new AlertDialog.Builder(this);
			warningAlert.setMessage(R.string.delete_reminder_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					
					// A confirmed delete removes the reminder row, marks the journal as updated
					// and closes the screen with the sync dialog flag cleared.
					public void onClick(DialogInterface dialog, int id) {
						getApp().trackMixpanelEvent("Delete Reminder");
						mDbHelper.deleteReminder(mRowId);
						mDbHelper.updateJournalLastUpdated(mLocalJournalId);
						getApp().setShowSyncDialog(false);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = warningAlert.create();
			alert.show();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public void onBackPressed() {
    	// As with Up navigation, the should-sync flag is cleared before leaving.
    	getApp().setShouldSync(false);
		super.onBackPressed();
	}
    
    @Override
	protected void onPause() {
		// Records this journal as the app's last journal before the screen goes to the background.
		getApp().setLastJournalId(mLocalJournalId);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Auto sync on resume, then update UI
		super.onResume();
		// This activity is both the context and the AsyncTaskCompleteListener, so the sync result
		// arrives in onTaskComplete.
		Utils.autoSyncOnResume(this, this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as Serializable Longs, which onCreate casts back when there are no intent
		// extras.
		outState.putSerializable("journalId", mLocalJournalId);
		outState.putSerializable("_id", mRowId);
	}
    
    /**
     * Needs at least one of email or mobile; otherwise it sets mErrorMsg and returns false. Pro
     * users save the exact hour and minute, free users the general time. An existing row is
     * updated and that call's result returned, while a new row counts as saved only when the
     * returned id is above 0.
     */
    private boolean saveReminder() {
        mErrorMsg = null;
        if(mSendEmail || mSendMobile) {
	        if(getApp().isUserPro()) {
				if(mRowId > 0)
	        		return mDbHelper.updateReminderForProUser(mRowId, mLocalJournalId, mFrequency, mSelectedHour, mSelectedMinute, mSendMobile, mSendEmail, mMonthDay, mWeekDay);
	        	else {
		       		long rowId = mDbHelper.createReminderForProUser(mLocalJournalId, mFrequency, mSelectedHour, mSelectedMinute, mSendMobile, mSendEmail, mMonthDay, mWeekDay);
		       		if(rowId > 0)
		       			return true;
	        	}
	        }
	   		else {
	       		if(mRowId > 0)
	        		return mDbHelper.updateReminderForFreeUser(mRowId, mLocalJournalId, mFrequency, mGeneralTime, mSendMobile, mSendEmail, mMonthDay, mWeekDay);
	       		else {
		       		long rowId = mDbHelper.createReminderForFreeUser(mLocalJournalId, mFrequency, mGeneralTime, mSendMobile, mSendEmail, mMonthDay, mWeekDay);
		       		if(rowId > 0)
		       			return true;
	       		}
	    	}
        }
    	else
			mErrorMsg = "Please select as least one notification method";
    	return false;
    }
    
    @Override
    protected void onDestroy() {
    	// Closes the database helper opened in onCreate.
    	super.onDestroy();
        if(mDbHelper != null)
        	mDbHelper.close();
    }
}
