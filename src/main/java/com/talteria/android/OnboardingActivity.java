/*
 * Runs a three-step first-run flow for the first journal row in the database: step 1 renames it,
 * step 2 chooses a colour cover or a custom photo cover, and step 3 creates a reminder and opens
 * the journal list. mCurrentStep decides what the save button does and what setUiForStep shows,
 * and onResume reapplies it after the gallery or camera returns. mSelectedCover holds the pending
 * choice and mCurrentCover the stored one, loaded at start or saved. A difference between them
 * means a cover change is not yet saved, and it also decides when an unsaved photo file is deleted.
 * Non-pro users who tap the photo button see an upgrade banner. Its purchase path runs from the
 * upgrade dialog to startOnlineCheck, then launchSubscriptionPurchase, the billing client manager,
 * and finally the upgrade coordinator.
 */
package com.talteria.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talteria.android.billingclient.BillingClientManager;
import com.talteria.android.billingclient.BillingUpgradeCoordinator;
import com.talteria.android.concurrent.BackgroundExecutor;
import com.talteria.android.glide.RoundRightCornersTransformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all onboarding state in fields of one activity instance. mUseShortTimeout, which the
 * photo-source buttons assign, is not declared here and comes from LockingActivity.
 */
public class OnboardingActivity extends LockingActivity {
    /**
     * Id passed to showDialog by the add-photo button and matched in onCreateDialog.
     */
    protected static final int DIALOG_CHOOSE_PHOTO = 1;
    /**
     * Request code for the gallery picker, checked in onActivityResult; it has the same value as
     * DIALOG_CHOOSE_PHOTO but is used in a separate numbering space.
     */
    protected static final int ACTIVITY_SELECT_IMAGE = 0;
    /**
     * Request code for the camera capture, checked in onActivityResult to read back the file named
     * by mCurrentPhotoPath.
     */
    protected static final int ACTIVITY_TAKE_IMAGE = 1;

    private LinearLayout mReminders;
    private LinearLayout mReminderFrequencyOptions;
    private LinearLayout mReminderTimeOptions;
    private ScrollView mReminderWeekdayOptions;
    /**
     * Id of the first row returned by fetchAllJournals; stays null when the table is empty, and
     * then the cover defaults to red with no cover row.
     */
    private Long mRowId;
    private TextView mStepNumberText;
    private EditText mJournalName;
    private TextView mSaveButton;
    /**
     * Ranges from 1 to 3; it only increases, through the save button, comes back from the saved
     * state after a recreation, and setUiForStep turns it into visibility changes.
     */
    private int mCurrentStep;
    private EditText mDot1;
    private EditText mDot2;
    private ImageView mJournalCover;
    /**
     * Either one of the colour names red, blue, green or orange, or the file name of a custom
     * cover image.
     */
    private String mSelectedCover;
    /**
     * Cover value read from the database in onCreate, or last written by saveJournalCover, which
     * compares it with mSelectedCover to decide whether anything must be written.
     */
    private String mCurrentCover;
    private LinearLayout mCoverOptionsWrapper;
    private ImageButton mOrangeCoverOption;
    private Dialog mPhotoSourceDialog;
    private ImageButton mBlueCoverOption;
    private ImageButton mGreenCoverOption;
    private ImageButton mRedCoverOption;
    private TalteriaDbAdapter mDbHelper;
    /**
     * Cover row id; -1 means no row exists yet, and saveJournalCover then creates one and stores
     * the new id, so a later save updates that row instead.
     */
    private Long mJournalCoverId;
    /**
     * Absolute path of the file the camera was told to write; createImageFile sets it and the
     * ACTIVITY_TAKE_IMAGE result reads it.
     */
    private String mCurrentPhotoPath;
    private boolean mIsOnline;
    private Dialog mDialog;
    private TextView mFridayOption;
    private TextView mMondayOption;
    private TextView mTuesdayOption;
    private TextView mWednesdayOption;
    private TextView mThursdayOption;
    private TextView mSundayOption;
    private TextView mSaturdayOption;
    private TextView mDailyOption;
    private TextView mWeeklyOption;
    /**
     * Holds "daily" or "weekly" once a frequency is tapped, and "" after backing out to the
     * frequency list.
     */
    private String mSelectedFrequency;
    /**
     * Weekday index passed to reminder creation: the handlers use 0 for Sunday through 6 for
     * Saturday, and 0 is also the reset value.
     */
    private int mSelectedWeekday = 0;

    /**
     * Holds either a pixel height computed from the screen or WRAP_CONTENT; onCreate copies it
     * into the weekday ScrollView's layout params.
     */
    private int mReminderWeekdayScrollViewHeightPx;
    private TextView mReminderOptionText;
    private TextView mReminderWeekdayBackToFrequency;
    private TextView mReminderTimeBackOption;
    private TextView mMorningOption;
    /**
     * Holds "morning", "noon" or "evening"; saveReminderAndFinish maps it to an hour for pro
     * users.
     */
    private String mSelectedTime;
    private TextView mMiddayOption;
    private TextView mEveningOption;
    private LinearLayout mAddPhotoButton;
    private ImageView mProBadge;
    private TextView mSkipReminders;
    private LinearLayout mGetProLayout;
    private TextView mNotNowButton;
    private BillingClientManager billingClientManager;
    private BillingUpgradeCoordinator billingUpgradeCoordinator;
    private ProgressDialog mPurchaseProgressDialog;
    /**
     * Set by the yearly or monthly dialog button just before startOnlineCheck;
     * launchSubscriptionPurchase reads it later and stops if it is still null.
     */
    private String mSubscriptionSku;
    private TextView mJournalNameLabel;
    private LinearLayout mNavigationBar;
    private LinearLayout mTopSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database is opened and the journal id is read before setContentView, because the
        // cover-loading code further down needs mRowId.
        super.onCreate(savedInstanceState);
        mDbHelper = TalteriaDbAdapter.getInstance(getApplicationContext());
        mDbHelper.open();
        // Only the first row is used, so onboarding always works on one journal; the cursor is
        // closed right after the id is read.
        Cursor c = mDbHelper.fetchAllJournals();
        if(c.moveToFirst()){
            mRowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        c.close();

        setContentView(R.layout.onboarding);
        // The billing manager and upgrade coordinator come from the application object, so they
        // are shared with the rest of the app rather than owned by this activity.
        billingClientManager = ((TalteriaApplication) getApplication()).getBillingClientManager();
        billingUpgradeCoordinator = ((TalteriaApplication) getApplication()).getBillingUpgradeCoordinator();

        ActionBar actionBar = getSupportActionBar();
        // Enables the home arrow; onOptionsItemSelected handles it as a cancel of onboarding.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts the screen height from pixels to dp by dividing by densityDpi/160; for example,
        // 1280 px at 320 dpi gives 1280 / 2 = 640 dp.
        float deviceHeightDp = metrics.heightPixels / (metrics.densityDpi / 160f);
        float deviceDensity = metrics.density;

        // On short screens the weekday list is limited in height so it scrolls
        if(deviceHeightDp < 650){
            // Leaves 350 dp for the rest of the layout and converts the remainder back to pixels;
            // at 640 dp and density 2.0 this gives (640 − 350) × 2 = 580 px.
            float scrollViewHeightDpiCo = (deviceHeightDp - 350) * deviceDensity;
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            mReminderWeekdayScrollViewHeightPx = (int) (scrollViewHeightDpiCo + 0.5f);
        } else {
            // On screens of 650 dp or more the list keeps its natural height and does not need to
            // scroll.
            mReminderWeekdayScrollViewHeightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        mTopSection = (LinearLayout) findViewById(R.id.top_section);
        mNavigationBar = (LinearLayout) findViewById(R.id.navigation_bar);
        mJournalNameLabel = (TextView) findViewById(R.id.journal_name_label);
        // Onboarding begins at step 1, or at the step and with the camera file saved before a
        // recreation; onResume calls setUiForStep with this value.
        mCurrentStep = 1;
        if (savedInstanceState != null) {
            mCurrentStep = savedInstanceState.getInt("step", 1);
            mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        mDot1 = (EditText) findViewById(R.id.dot1);
        mDot2 = (EditText) findViewById(R.id.dot2);
        mStepNumberText = (TextView) findViewById(R.id.step_number);
        mGetProLayout = (LinearLayout) findViewById(R.id.get_pro);
        TextView upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        // Opens a plan-choice dialog; each plan button stores a SKU and starts the online check
        // that leads to the purchase.
        upgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics call is wrapped only for JSONException from put; if it fails, only
                // the stack trace is printed and the dialog still opens.
                try {
                    JSONObject mixpanelProperties = new JSONObject();
                    mixpanelProperties.put("source", "journal_cover_photo");
                    ((TalteriaApplication) getApplication()).trackMixpanelEvent("Onboarding Open Upgrade Form", mixpanelProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A new dialog is built on every tap and replaces mDialog; the button listeners
                // dismiss through this field, so they always act on the latest dialog.
                mDialog = new Dialog(OnboardingActivity.this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.talteria_alert_dialog_for_onboarding_payment);
                // A transparent window background lets the layout's own shape show without the
                // default dialog frame.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                TextView cancel = (TextView) mDialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling the plan dialog also hides the upgrade banner, so the user
                        // must tap the photo button again to see it.
                        mDialog.dismiss();
                        mGetProLayout.setVisibility(View.GONE);
                    }
                });

                TextView yearly = (TextView) mDialog.findViewById(R.id.yearly);
                yearly.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // The SKU must be stored before startOnlineCheck runs, because
                        // launchSubscriptionPurchase reads it only after the connectivity check
                        // succeeds.
                        mSubscriptionSku = "one_year_talteria_pro";
                        startOnlineCheck();
                    }
                });

                TextView monthly = (TextView) mDialog.findViewById(R.id.monthly);
                monthly.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // Sets the monthly SKU; launchSubscriptionPurchase matches this exact
                        // string to choose the monthly analytics values.
                        mSubscriptionSku = "one_month_talteria_pro_499";
                        startOnlineCheck();
                    }
                });

                mDialog.show();
            }
        });
        mNotNowButton = (TextView) findViewById(R.id.not_now_button);
        mNotNowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only hides the banner; the pro badge and the photo gating stay as they were.
                mGetProLayout.setVisibility(View.GONE);
            }
        });

        // The same typeface object is applied to both the name field and the save button.
        Typeface boldFont = Typefaces.get(this, "Roboto-Regular");
        mJournalName = (EditText) findViewById(R.id.journal_name);
        mJournalName.setTypeface(boldFont);
        // Step 1 starts with the cursor in the name field; step 2 later removes this focus and
        // makes the field read-only.
        mJournalName.requestFocus();
        mSaveButton = (TextView) findViewById(R.id.save_button);
        mSaveButton.setTypeface(boldFont);

        mJournalCover = (ImageView) findViewById(R.id.journal_cover);
        mCoverOptionsWrapper = (LinearLayout) findViewById(R.id.colour_options);
        mRedCoverOption = (ImageButton) findViewById(R.id.jc_red_option);
        mBlueCoverOption = (ImageButton) findViewById(R.id.jc_blue_option);
        mGreenCoverOption = (ImageButton) findViewById(R.id.jc_green_option);
        mOrangeCoverOption = (ImageButton) findViewById(R.id.jc_orange_option);
        // Each colour handler follows the same pattern: it records the colour, shows the check on
        // its own button, clears the other three, and sets the full cover drawable.
        // setImageBitmap(null) removes any custom photo preview that Glide drew on top. Nothing is
        // written to the database until the save button is pressed in step 2.
        mRedCoverOption.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectedCover = "red";
                mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                mBlueCoverOption.setImageResource(android.R.color.transparent);
                mGreenCoverOption.setImageResource(android.R.color.transparent);
                mOrangeCoverOption.setImageResource(android.R.color.transparent);

                mJournalCover.setBackgroundResource(R.drawable.jc_red_full);
                mJournalCover.setImageBitmap(null);
            }
        });
        // Blue follows the same pattern as red: it records the choice, marks blue, clears the
        // other checks, and shows the blue cover with no photo on top.
        mBlueCoverOption.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectedCover = "blue";
                mBlueCoverOption.setImageResource(R.drawable.icn_nj_check);
                mRedCoverOption.setImageResource(android.R.color.transparent);
                mGreenCoverOption.setImageResource(android.R.color.transparent);
                mOrangeCoverOption.setImageResource(android.R.color.transparent);

                mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                mJournalCover.setImageBitmap(null);
            }
        });
        // Green follows the same pattern as red: it records the choice, marks green, clears the
        // other checks, and shows the green cover with no photo on top.
        mGreenCoverOption.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectedCover = "green";
                mGreenCoverOption.setImageResource(R.drawable.icn_nj_check);
                mRedCoverOption.setImageResource(android.R.color.transparent);
                mBlueCoverOption.setImageResource(android.R.color.transparent);
                mOrangeCoverOption.setImageResource(android.R.color.transparent);

                mJournalCover.setBackgroundResource(R.drawable.jc_green_full);
                mJournalCover.setImageBitmap(null);
            }
        });
        // Orange follows the same pattern as red: it records the choice, marks orange, clears the
        // other checks, and shows the orange cover with no photo on top.
        mOrangeCoverOption.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectedCover = "orange";
                mOrangeCoverOption.setImageResource(R.drawable.icn_nj_check);
                mRedCoverOption.setImageResource(android.R.color.transparent);
                mBlueCoverOption.setImageResource(android.R.color.transparent);
                mGreenCoverOption.setImageResource(android.R.color.transparent);

                mJournalCover.setBackgroundResource(R.drawable.jc_orange_full);
                mJournalCover.setImageBitmap(null);
            }
        });
        mAddPhotoButton = (LinearLayout) findViewById(R.id.add_photo_button);
        mAddPhotoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Pro status is checked on each tap, so after a successful upgrade the next tap
                // opens the photo-source dialog if isUserPro then reports true.
                if(getApp().isUserPro()) {
                    getApp().setShowSyncDialog(false);
                    // With managed dialogs, onCreateDialog builds this dialog on the first
                    // request, and later calls show the same instance again.
                    showDialog(DIALOG_CHOOSE_PHOTO);
                } else {
                    try {
                        JSONObject mixpanelProperties = new JSONObject();
                        mixpanelProperties.put("source", "journal_cover_photo");
                        ((TalteriaApplication)getApplication()).trackMixpanelEvent("Onboarding Upgrade Prompt", mixpanelProperties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Non-pro users get the upgrade banner in place of the photo picker.
                    mGetProLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mProBadge = (ImageView) findViewById(R.id.camera_pro_badge);
        mReminders = (LinearLayout) findViewById(R.id.reminders);
        mReminderFrequencyOptions = (LinearLayout) findViewById(R.id.reminder_frequency_options);
        mReminderWeekdayOptions = (ScrollView) findViewById(R.id.reminder_weekday_options);
        ViewGroup.LayoutParams params = mReminderWeekdayOptions.getLayoutParams();
        // Applies the height computed above before the list is first shown.
        params.height = mReminderWeekdayScrollViewHeightPx;
        mReminderWeekdayOptions.setLayoutParams(params);
        mReminderTimeOptions = (LinearLayout) findViewById(R.id.reminder_time_options);
        mReminderOptionText = (TextView) findViewById(R.id.options_title);
        mDailyOption = (TextView) findViewById(R.id.daily);
        // Daily reminders skip the weekday list and go straight to the time choice.
        mDailyOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedFrequency = "daily";
                mReminderFrequencyOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Day");
            }
        });
        mWeeklyOption = (TextView) findViewById(R.id.weekly);
        // Weekly reminders show the weekday list; fullScroll(FOCUS_UP) resets it to the top in
        // case it was scrolled on an earlier visit.
        mWeeklyOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedFrequency = "weekly";
                mReminderFrequencyOptions.setVisibility(View.GONE);
                mReminderWeekdayOptions.setVisibility(View.VISIBLE);
                mReminderWeekdayOptions.fullScroll(View.FOCUS_UP);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Week");
            }
        });
        mSundayOption = (TextView) findViewById(R.id.sunday);
        // Each weekday handler stores its index (Sunday 0 through Saturday 6), swaps the weekday
        // list for the time list, and names the day in the title.
        mSundayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 0;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Sunday");
            }
        });
        mMondayOption = (TextView) findViewById(R.id.monday);
        mMondayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 1;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Monday");
            }
        });
        mTuesdayOption = (TextView) findViewById(R.id.tuesday);
        mTuesdayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 2;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Tuesday");
            }
        });
        mWednesdayOption = (TextView) findViewById(R.id.wednesday);
        mWednesdayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 3;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Wednesday");
            }
        });
        mThursdayOption = (TextView) findViewById(R.id.thursday);
        mThursdayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 4;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Thursday");
            }
        });
        mFridayOption = (TextView) findViewById(R.id.friday);
        mFridayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 5;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) +" Every Friday");
            }
        });
        mSaturdayOption = (TextView) findViewById(R.id.saturday);
        mSaturdayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 6;
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderTimeOptions.setVisibility(View.VISIBLE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Saturday");
            }
        });
        mReminderWeekdayBackToFrequency = (TextView) findViewById(R.id.reminder_weekday_back_to_options);
        // Going back from the weekday list resets both the weekday and the frequency, so a later
        // daily choice cannot carry over a stale weekday.
        mReminderWeekdayBackToFrequency.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedWeekday = 0;
                mSelectedFrequency = "";
                mReminderFrequencyOptions.setVisibility(View.VISIBLE);
                mReminderWeekdayOptions.setVisibility(View.GONE);
                mReminderOptionText.setText(getString(R.string.remind_me_to_write));
            }
        });
        mMorningOption = (TextView) findViewById(R.id.morning);
        // Choosing a time saves the reminder and leaves at once; there is no separate confirm
        // step.
        mMorningOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "morning";
                saveReminderAndFinish();
            }
        });
        mMiddayOption = (TextView) findViewById(R.id.noon);
        mMiddayOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "noon";
                saveReminderAndFinish();
            }
        });
        mEveningOption = (TextView) findViewById(R.id.evening);
        mEveningOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "evening";
                saveReminderAndFinish();
            }
        });
        mReminderTimeBackOption = (TextView) findViewById(R.id.reminder_time_back_to_options);
        mReminderTimeBackOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTime = "";
                // The back target depends on how the time list was reached: daily returns to the
                // frequency list, and weekly returns to the weekday list.
                if(mSelectedFrequency.equals("daily")){
                    mSelectedFrequency = "";
                    mReminderFrequencyOptions.setVisibility(View.VISIBLE);
                    mReminderTimeOptions.setVisibility(View.GONE);
                    mReminderOptionText.setText(getString(R.string.remind_me_to_write));
                } else {
                    // Resets the weekday because the user must pick a day again from the list
                    // shown here.
                    mSelectedWeekday = 0;
                    mReminderWeekdayOptions.setVisibility(View.VISIBLE);
                    mReminderWeekdayOptions.fullScroll(View.FOCUS_UP);
                    mReminderTimeOptions.setVisibility(View.GONE);
                    mReminderOptionText.setText(getString(R.string.remind_me_to_write) + " Every Week");
                }
            }
        });
        mSkipReminders = (TextView) findViewById(R.id.skip_reminder_text);
        // Skipping clears the onboarding, reminder-setup and sync flags, logs the current step,
        // and replaces this screen with the journal list without creating a reminder.
        mSkipReminders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().setShowOnboarding(false);
                getApp().setShowReminderSetup(false);
                getApp().setShouldSync(false);
                try {
                    JSONObject mixpanelProperties = new JSONObject();
                    mixpanelProperties.put("current_step", mCurrentStep);
                    mixpanelProperties.put("source", "skipReminder");
                    ((TalteriaApplication)getApplication()).trackMixpanelEvent("Onboarding Cancelled", mixpanelProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(OnboardingActivity.this, JournalListActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing journal-list instance and drops
                // anything above it, instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        });

        // Restores the preview and check mark from the stored cover so that step 2 opens on the
        // journal's current cover.
        if(mRowId != null){
            Cursor journalCoverCursor = mDbHelper.fetchJournalCoverForJournal(mRowId);
            if(journalCoverCursor.moveToFirst()){
                // Storing the row id here lets saveJournalCover update this row instead of
                // inserting another one.
                mJournalCoverId = journalCoverCursor.getLong(journalCoverCursor.getColumnIndex("_id"));
                String coverColorName = journalCoverCursor.getString(journalCoverCursor.getColumnIndex("name"));
                // Known colour names get their check mark and full cover drawable; mSelectedCover
                // and mCurrentCover start equal, so saving without changes writes nothing.
                if(coverColorName.equals("red")){
                    mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "red";
                    mCurrentCover = "red";
                    mJournalCover.setBackgroundResource(R.drawable.jc_red_full);
                } else if(coverColorName.equals("blue")){
                    mBlueCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "blue";
                    mCurrentCover = "blue";
                    mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                } else if(coverColorName.equals("green")){
                    mGreenCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "green";
                    mCurrentCover = "green";
                    mJournalCover.setBackgroundResource(R.drawable.jc_green_full);
                } else if(coverColorName.equals("orange")){
                    mOrangeCoverOption.setImageResource(R.drawable.icn_nj_check);
                    mSelectedCover = "orange";
                    mCurrentCover = "orange";
                    mJournalCover.setBackgroundResource(R.drawable.jc_orange_full);
                } else {
                    // Any other name is treated as a custom cover: all checks are cleared and the
                    // name itself becomes both the selected and the current value.
                    mBlueCoverOption.setImageResource(android.R.color.transparent);
                    mRedCoverOption.setImageResource(android.R.color.transparent);
                    mGreenCoverOption.setImageResource(android.R.color.transparent);
                    mOrangeCoverOption.setImageResource(android.R.color.transparent);
                    mSelectedCover = coverColorName;
                    mCurrentCover = coverColorName;
                    String normalUrl = journalCoverCursor.getString(journalCoverCursor.getColumnIndex("normalUrl"));
                    // A normalUrl containing "http" is not loaded from disk; the blue cover
                    // drawable is shown in its place. Any other value is looked up as a local
                    // image file.
                    if(normalUrl.contains("http")){
                        mJournalCover.setBackgroundResource(R.drawable.jc_blue_full);
                    } else {
                        loadCustomCoverPreview(normalUrl, 254, 276);
                    }
                }
            } else {
                // Without a cover row, red is marked and the id is set to -1, so saving in step 2
                // creates a red cover row even if the user never taps a colour.
                mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
                mSelectedCover = "red";
                mCurrentCover = "red";
                mJournalCoverId = -1L;
            }
            if (journalCoverCursor != null && !journalCoverCursor.isClosed()) {
                journalCoverCursor.close();
            }
        } else {
            mRedCoverOption.setImageResource(R.drawable.icn_nj_check);
            mSelectedCover = "red";
            mCurrentCover = "red";
            mJournalCoverId = -1L;
        }

        setTitle(R.string.name_your_journal);
        // One button drives both steps: step 1 validates and saves the name, and step 2 saves the
        // cover. Step 3 has no action here because it finishes through the reminder handlers.
        mSaveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(mCurrentStep == 1){
                    String journalNameStr = mJournalName.getText().toString().trim();
                    // After trimming, the name must be 1 to 254 characters; for example, "   "
                    // trims to "" and shows the length error toast.
                    if(journalNameStr.length() > 0 && journalNameStr.length() < 255){
                        mDbHelper.updateJournal(mRowId, journalNameStr, false, false);
                        mCurrentStep = 2;
                        setUiForStep(mCurrentStep);
                        getApp().trackMixpanelEvent("Onboarding Step 2 Begin");
                    } else {
                        Toast.makeText(OnboardingActivity.this, R.string.journal_name_length_error, Toast.LENGTH_LONG).show();
                    }
                } else if(mCurrentStep == 2){
                    // The cover is written before the step advances, so the reminder step always
                    // runs with the cover already stored.
                    saveJournalCover();
                    mCurrentStep = 3;
                    setUiForStep(mCurrentStep);
                    getApp().trackMixpanelEvent("Onboarding Step 3 Begin");
                }
            }
        });
        getApp().trackMixpanelEvent("Onboarding Step 1 Begin");
    }

    private void saveReminderAndFinish(){
        // Pro users store a fixed hour: morning is 7, noon is 12, and any other value (evening) is
        // 19. For example, "noon" gives hour 12 with minute 0L.
        if(getApp().isUserPro()){
            int hour;
            if (mSelectedTime.equals("morning")) {
                hour = 7;
            } else if (mSelectedTime.equals("noon")) {
                hour = 12;
            } else {
                hour = 19;
            }
            mDbHelper.createReminderForProUser(mRowId, mSelectedFrequency, hour, 0L, true, true, 1L, mSelectedWeekday);
        } else {
            // Free users store the time label itself rather than an hour; the rest of the
            // arguments match the pro call apart from hour and minute.
            mDbHelper.createReminderForFreeUser(mRowId, mSelectedFrequency, mSelectedTime, true, true, 1L, mSelectedWeekday);
        }
        // These flags are cleared so the app does not send the user back into onboarding or
        // reminder setup.
        getApp().setShowOnboarding(false);
        getApp().setShowReminderSetup(false);
        getApp().setShowSyncDialog(false);
        getApp().trackMixpanelEvent("Onboarding Complete");
        Intent i = new Intent(OnboardingActivity.this, JournalListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The journal list receives this message as an extra named toast_message.
        i.putExtra("toast_message","Your reminder was saved! Welcome to Talteria!");
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // The home arrow cancels onboarding with the same flags as the skip link; only the
            // analytics source differs.
            case android.R.id.home:
                getApp().setShowOnboarding(false);
                getApp().setShowReminderSetup(false);
                getApp().setShouldSync(false);
                try {
                    JSONObject mixpanelProperties = new JSONObject();
                    mixpanelProperties.put("current_step", mCurrentStep);
                    mixpanelProperties.put("source", "homeMenuItem");
                    ((TalteriaApplication)getApplication()).trackMixpanelEvent("Onboarding Cancelled", mixpanelProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(OnboardingActivity.this, JournalListActivity.class);
                // The flags bring back an existing journal list above which this activity sits, so
                // that instance is reused.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_CHOOSE_PHOTO is handled; any other id returns null.
        switch(id) {
            case DIALOG_CHOOSE_PHOTO:
                mPhotoSourceDialog = new Dialog(this);
                mPhotoSourceDialog.setContentView(R.layout.photo_source_dialog);
                mPhotoSourceDialog.setTitle("Select photo from:");
                Button galleryButton = (Button) mPhotoSourceDialog.findViewById(R.id.gallery);
                Button cameraButton = (Button) mPhotoSourceDialog.findViewById(R.id.camera_src_btn);

                galleryButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Set before handing off to another app's activity; setShouldSync(false)
                        // is applied on the same path.
                        mUseShortTimeout = false;
                        getApp().setShouldSync(false);
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), ACTIVITY_SELECT_IMAGE);
                        mPhotoSourceDialog.dismiss();
                    }
                });
                cameraButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mUseShortTimeout = false;
                        getApp().setShouldSync(false);
                        // The camera path needs writable storage because the photo is written to a
                        // file under the app's image directory.
                        if(Utils.isSdWritable()){
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File photo;
                            try
                            {
                                // createImageFile also records mCurrentPhotoPath, which is the
                                // only link onActivityResult has to the captured file, since
                                // EXTRA_OUTPUT makes the camera write there.
                                photo = createImageFile();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                        OnboardingActivity.this, "com.talteria.android.fileprovider", photo));
                                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                startActivityForResult(takePictureIntent, ACTIVITY_TAKE_IMAGE);
                            }
                            catch (IOException e)
                            {
                                // An IOException from creating the file shows the same storage
                                // toast as unwritable storage, and the camera is not launched.
                                e.printStackTrace();
                                Toast.makeText(OnboardingActivity.this, R.string.storage_required, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(OnboardingActivity.this, R.string.storage_required, Toast.LENGTH_LONG).show();
                        }
                        // The dialog is dismissed on every branch, whether or not the camera
                        // started.
                        mPhotoSourceDialog.dismiss();
                    }
                });
                return mPhotoSourceDialog;
        }
        return null;
    }

    /**
     * Sets views for a step and can be called repeatedly, as onResume does. Step 1 changes nothing
     * and relies on the layout defaults. Any value other than 1 to 3 falls back to step 1, which
     * also does nothing.
     */
    private void setUiForStep(int step){
        if(step == 1){

        } else if(step == 2){
            mJournalName.clearFocus();
            // Removing the key listener makes the saved name read-only during the cover step.
            mJournalName.setKeyListener(null);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard that was open for the name field.
            imm.hideSoftInputFromWindow(mJournalName.getWindowToken(), 0);
            mCoverOptionsWrapper.setVisibility(View.VISIBLE);
            // The dot backgrounds move the progress indicator to the second position.
            mDot1.setBackgroundResource(R.drawable.onboarding_dot_empty);
            mDot2.setBackgroundResource(R.drawable.onboarding_dot_filled);
            mStepNumberText.setText(R.string.step_2);
            mJournalNameLabel.setText(getString(R.string.journal_name));
            setTitle(R.string.customize_journal_cover);
        } else if(step == 3) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mJournalName.getWindowToken(), 0);
            // Step 3 hides the name, cover and navigation areas, leaving only the reminder picker
            // and the skip link.
            mCoverOptionsWrapper.setVisibility(View.GONE);
            mNavigationBar.setVisibility(View.GONE);
            mTopSection.setVisibility(View.GONE);
            setTitle(R.string.create_reminder);
            mSkipReminders.setVisibility(View.VISIBLE);
            mReminders.setVisibility(View.VISIBLE);
        } else {
            setUiForStep(1);
        }
    }

    /**
     * Called after the server upgrade succeeds; it hides the banner and the badge on the photo
     * button.
     */
    private void updateUiForPostProUpgrade() {
        mGetProLayout.setVisibility(View.GONE);
        mProBadge.setVisibility(View.GONE);
    }

    /**
     * Builds a unique JPEG file in the app image directory for the camera to write to. The prefix
     * is JPEG_ followed by a yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile
     * appends its own characters and ".jpg", so two captures in the same second still get
     * different names.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File dir = new File(Utils.getImagePath(getApplicationContext()));
        // If the directory still cannot be created, createTempFile throws IOException, and the
        // camera handler turns that into the storage toast.
        if(!dir.exists())
        {
            dir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                dir             /* directory */
        );
        // The path must be stored before the camera activity starts, because the result carries no
        // file name.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so a cancelled pick leaves the current cover
        // selection unchanged.
        if (resultCode == RESULT_OK)
        {
            if(requestCode == ACTIVITY_SELECT_IMAGE && data != null)
            {
                Uri selectedImage = data.getData();
                // The picked image is copied into app storage first; the colour checks are cleared
                // after the call even if saving the copy failed.
                saveJournalCoverPhoto(selectedImage);
                mBlueCoverOption.setImageResource(android.R.color.transparent);
                mRedCoverOption.setImageResource(android.R.color.transparent);
                mGreenCoverOption.setImageResource(android.R.color.transparent);
                mOrangeCoverOption.setImageResource(android.R.color.transparent);
            }
            else if(requestCode == ACTIVITY_TAKE_IMAGE)
            {
                // Rebuilds the file from the path stored before the camera launched and keeps only
                // its name, which is what the cover value and preview lookup use.
                File cameraFile = new File(mCurrentPhotoPath);
                String imageName = cameraFile.getName();
                if(imageName != null)
                {
                    // If the current selection is a custom image that differs from the stored
                    // cover, it came from an earlier pick in this session, so its file is deleted
                    // before being replaced.
                    if(!mSelectedCover.equals(mCurrentCover) && !mSelectedCover.equals("red")
                            && !mSelectedCover.equals("green") && !mSelectedCover.equals("blue") && !mSelectedCover.equals("orange"))
                    { // possible custom photo was previously selected in this activity instance; delete to free up device space
                        Utils.deleteImage(mSelectedCover, this);
                    }
                    mSelectedCover = imageName;
                    mBlueCoverOption.setImageResource(android.R.color.transparent);
                    mRedCoverOption.setImageResource(android.R.color.transparent);
                    mGreenCoverOption.setImageResource(android.R.color.transparent);
                    mOrangeCoverOption.setImageResource(android.R.color.transparent);
                    // The camera preview is requested at 254 by 326, the same size used for
                    // gallery picks; onCreate restores a stored custom cover at 254 by 276.
                    loadCustomCoverPreview(imageName, 254, 326);
                }
                else
                {
                    Toast.makeText(this, R.string.camera_image_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves a size-limited copy of the picked image under a new name made from "talteria_", the
     * current epoch milliseconds and ".jpg", then selects and previews it. Decoding asks Utils for
     * a bitmap within 800 by 800. On FileNotFoundException the selection stays as it was and an
     * error toast is shown.
     */
    protected void saveJournalCoverPhoto(Uri selectedImage) {
        final int MAX_PX = 800;
        Bitmap b;
        String filename;
        filename = "talteria_" + new Date().getTime() + ".jpg";
        try {
            b = Utils.decodeSampledBitmapFromUri(selectedImage, getContentResolver(), MAX_PX, MAX_PX);
            Utils.saveImage(b, filename, this);
            mSelectedCover = filename;
            loadCustomCoverPreview(filename, 254, 326);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.problem_saving_photo, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws a local cover image over a grey background. Glide loads it at the given size,
     * center-crops it, and rounds the right corners with radius 3. dontAnimate and a placeholder
     * taken from the current drawable prevent a fade or a blank frame while loading. If the name
     * does not resolve to an existing file, the image is cleared and only the background already
     * set remains.
     */
    private void loadCustomCoverPreview(String customCoverName, int width, int height){
        File photoFile = Utils.resolveLocalImageFile(this, customCoverName);
        if(photoFile != null && photoFile.exists())
        {
            mJournalCover.setBackgroundResource(R.drawable.jc_bg_grey_full);
            RequestOptions requestOptions = new RequestOptions()
                    .override(width, height);
            requestOptions = requestOptions.transform(new CenterCrop(), new RoundRightCornersTransformation(3));
            requestOptions = requestOptions.dontAnimate();
            requestOptions = requestOptions.placeholder(mJournalCover.getDrawable());
            Glide.with(this).load(photoFile).apply(requestOptions).into(mJournalCover);
        }
        else {
            mJournalCover.setImageDrawable(null);
        }
    }

    @Override
    public void onBackPressed(){
        // Sync is turned off before leaving, on the same lines as the picker and camera paths.
        getApp().setShouldSync(false);
        // super.onBackPressed finishes the activity first; the cleanup below still runs on this
        // instance afterwards.
        super.onBackPressed();
        // A custom image that differs from the stored cover was never saved, so its file is
        // deleted; colour names have no file and are excluded.
        if(!mSelectedCover.equals(mCurrentCover) && !mSelectedCover.equals("red")
                && !mSelectedCover.equals("green") && !mSelectedCover.equals("blue") && !mSelectedCover.equals("orange"))
        { // back button was pressed without saving the new cover; delete temp photo from storage to free up space
            Utils.deleteImage(mSelectedCover, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the journal id, both cover values, the cover row id, the step and the camera's
        // file, which the camera result needs after a recreation. mJournalCoverId is assigned on
        // every onCreate path, so unboxing it for putLong does not meet a null.
        super.onSaveInstanceState(outState);
        outState.putSerializable("journalId", mRowId);
        outState.putString("currentCover", mCurrentCover);
        outState.putString("selectedCover", mSelectedCover);
        outState.putLong("journalCoverId", mJournalCoverId);
        outState.putInt("step", mCurrentStep);
        outState.putString("currentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The last journal id is recorded only when a journal was found in onCreate.
        if (mRowId != null) {
            getApp().setLastJournalId(mRowId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying the step here keeps step 2 or 3 visible when the user returns from the
        // gallery, the camera or another app.
        setUiForStep(mCurrentStep);
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter that onCreate opened.
        super.onDestroy();
        if(mDbHelper != null)
            mDbHelper.close();
    }

    /**
     * Writes the cover only when no cover row exists or the selection changed. An id above 0
     * updates that row in place; otherwise a row is created with the journal's remoteId and its id
     * is kept. For example, a new journal with green selected and id -1 calls
     * createGreenJournalCover, and the returned id is stored so later saves update it.
     */
    private void saveJournalCover(){
        if(mJournalCoverId == -1 || !mCurrentCover.equals(mSelectedCover))
        {
            Cursor journal = mDbHelper.fetchJournal(mRowId);
            if(journal.moveToFirst()){
                // remoteId is read from the journal row and passed only when a new cover row is
                // created.
                long remoteId = journal.getLong(journal.getColumnIndex("remoteId"));
                if (journal != null && !journal.isClosed()) {
                    journal.close();
                }
                if(mSelectedCover.equals("red")){
                    if(mJournalCoverId > 0){
                        mDbHelper.updateJournalCoverToRed(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createRedJournalCover(mRowId, remoteId);
                    }
                } else if(mSelectedCover.equals("blue")){
                    if(mJournalCoverId > 0){
                        mDbHelper.updateJournalCoverToBlue(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createBlueJournalCover(mRowId, remoteId);
                    }
                } else if(mSelectedCover.equals("green")){
                    if(mJournalCoverId > 0){
                        mDbHelper.updateJournalCoverToGreen(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createGreenJournalCover(mRowId, remoteId);
                    }
                } else if(mSelectedCover.equals("orange")){
                    if(mJournalCoverId > 0){
                        mDbHelper.updateJournalCoverToOrange(mJournalCoverId, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createOrangeJournalCover(mRowId, remoteId);
                    }
                } else {
                    if(mJournalCoverId > 0){
                        // A custom cover passes the image file name as both URL arguments, so both
                        // columns point to the same local file.
                        mDbHelper.updateJournalCoverUrl(mJournalCoverId, mSelectedCover, mSelectedCover, mRowId);
                    } else {
                        mJournalCoverId = mDbHelper.createCustomJournalCover(mRowId, remoteId, mSelectedCover, mSelectedCover);
                    }
                }
                // The saved selection is now the stored cover, so Back no longer deletes its file.
                mCurrentCover = mSelectedCover;
            }
        }
    }

    /**
     * Checks that a SKU and a billing manager exist, logs the plan choice, and starts the store
     * purchase. Every path that ends the flow, whether a guard, success, pending or failure, calls
     * dismissPurchaseProgress so the spinner from startOnlineCheck does not stay on screen.
     */
    private void launchSubscriptionPurchase() {
        if (mSubscriptionSku == null) {
            dismissPurchaseProgress();
            Toast.makeText(this, R.string.select_subscription_level, Toast.LENGTH_LONG).show();
            return;
        }
        if (billingClientManager == null) {
            dismissPurchaseProgress();
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject mixpanelProperties = new JSONObject();
            String subscriptionType;
            String amount;
            // The monthly SKU logs type StandardMonthly with amount 4.99; any other SKU, including
            // the yearly one, logs Standard with 19.99. Both record years as "1".
            if ("one_month_talteria_pro_499".equals(mSubscriptionSku)) {
                subscriptionType = "StandardMonthly";
                amount = "4.99";
            } else {
                subscriptionType = "Standard";
                amount = "19.99";
            }
            mixpanelProperties.put("type", subscriptionType);
            mixpanelProperties.put("years", "1");
            mixpanelProperties.put("amount", amount);
            mixpanelProperties.put("onboarding", true);
            ((TalteriaApplication) getApplication()).trackMixpanelEvent("Subscription Type Selected", mixpanelProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener splits the purchase result three ways: acknowledged purchases go on to the
        // account upgrade, pending ones only show a notice, and failures are reported.
        billingClientManager.launchSubscriptionPurchase(this, mSubscriptionSku, new BillingClientManager.PurchaseListener() {
            @Override
            public void onPurchaseAcknowledged(String orderId, String purchaseToken) {
                // Without a coordinator the account cannot be upgraded, so the user gets the
                // generic purchase error even though the store step finished.
                if (billingUpgradeCoordinator == null) {
                    dismissPurchaseProgress();
                    Toast.makeText(OnboardingActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The order id and token from the store are passed to the coordinator tagged as an
                // onboarding purchase; the UI changes only in its success callback.
                billingUpgradeCoordinator.upgradeExistingAccount(
                        orderId,
                        purchaseToken,
                        BillingUpgradeCoordinator.PurchaseMetadata.onboardingFlow(),
                        new BillingUpgradeCoordinator.UpgradeCallback() {
                            @Override
                            public void onSuccess() {
                                dismissPurchaseProgress();
                                Toast.makeText(OnboardingActivity.this, R.string.upgrade_success_message, Toast.LENGTH_LONG).show();
                                // Hides the upgrade banner and pro badge once the account upgrade
                                // is confirmed.
                                updateUiForPostProUpgrade();
                            }

                            @Override
                            public void onError(String message) {
                                dismissPurchaseProgress();
                                // Shows the message supplied by the coordinator instead of a fixed
                                // string.
                                Toast.makeText(OnboardingActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }

            @Override
            public void onPurchasePending(String purchaseToken) {
                dismissPurchaseProgress();
                // A pending purchase does not upgrade the account here; the user is only told it
                // is pending.
                Toast.makeText(OnboardingActivity.this, R.string.purchase_pending, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                dismissPurchaseProgress();
                // A user cancellation gets its own message; every other failure code shows the
                // generic purchase error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toast.makeText(OnboardingActivity.this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(OnboardingActivity.this, R.string.purchase_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void dismissPurchaseProgress() {
        // Does nothing when no progress dialog was created or it is already hidden, so several
        // exit paths can call it.
        if (mPurchaseProgressDialog != null && mPurchaseProgressDialog.isShowing()) {
            mPurchaseProgressDialog.dismiss();
        }
    }

    private void startOnlineCheck() {
        // Shows an indeterminate spinner with empty text; it stays until one of the purchase paths
        // dismisses it.
        mPurchaseProgressDialog = ProgressDialog.show(this, "", null, true);
        // The connectivity test runs through BackgroundExecutor rather than directly in the click
        // handler. Success leads to the purchase, and failure shows the "connect to go pro"
        // message.
        BackgroundExecutor.run(() -> {
            // Utils.isOnline decides the result: true leads to the purchase, and anything else
            // produces the error result with the string resource message.
            if (Utils.isOnline(this)) {
                return BackgroundExecutor.Result.success(Boolean.TRUE);
            }
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_go_pro));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The Boolean result is not read; reaching onSuccess is enough to start the
                // purchase.
                launchSubscriptionPurchase();
            }

            @Override
            public void onError(String message) {
                // When the check fails, the spinner is removed and the error text from the
                // background task is shown.
                dismissPurchaseProgress();
                Toast.makeText(OnboardingActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
