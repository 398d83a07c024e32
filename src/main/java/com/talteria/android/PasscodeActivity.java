package com.talteria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class PasscodeActivity extends LockingActivity implements AsyncTaskCompleteListener<Boolean> {
    public void onTaskPreExecute() {}
    public void onTaskComplete(Boolean result) {
        if(result) {
            getApp().setLastSyncTime(System.currentTimeMillis());
        }
    }

    private Long mEntryRowId;
    private Long mLocalJournalId;
    private String mReferrer;
    private int mLastTabIndex;
    private Long mPhotoId;

    private TextView mPinText;
    private EditText mPin1;
    private EditText mPin2;
    private EditText mPin3;
    private EditText mPin4;

    private String mPasscode1; // String set for when the first entry is made so we can confirm it has been entered correctly.
    private String mPasscode2; // String set for when the second entry is made so we can confirm it has been entered correctly.

    private boolean mResettingToBlank; // Boolean to indicate whether a reset is occurring so we don't detect the change as new input.
    private boolean mPasscodeFresh; // Boolean to indicate whether the code has been set or unset during this session.
    private boolean mIsUnlocking; // Boolean to indicate whether the app is doing an unlock.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode);

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        setTitle(R.string.set_passcode);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mReferrer = extras.getString("referrer");
            mEntryRowId = extras.getLong("entryId");
            mLocalJournalId = extras.getLong("journalId");
            mLastTabIndex = extras.getInt("currentTab");
            mPhotoId = extras.getLong("photoId");
        } else if (savedInstanceState != null) {
            mReferrer = savedInstanceState.getString("referrer");
            mEntryRowId = savedInstanceState.getLong("_id");
            mLocalJournalId = savedInstanceState.getLong("localJournalId");
            mLastTabIndex = savedInstanceState.getInt("currentTab");
            mPhotoId = savedInstanceState.getLong("photoId");
        }

        mPin1 = findViewById(R.id.passcode1);
        mPin2 = findViewById(R.id.passcode2);
        mPin3 = findViewById(R.id.passcode3);
        mPin4 = findViewById(R.id.passcode4);

        mPin1.setRawInputType(InputType.TYPE_CLASS_PHONE);
        mPin2.setRawInputType(InputType.TYPE_CLASS_PHONE);
        mPin3.setRawInputType(InputType.TYPE_CLASS_PHONE);
        mPin4.setRawInputType(InputType.TYPE_CLASS_PHONE);

        mPin1.requestFocus();

        // Initialise boolean values.
        mResettingToBlank = false;
        mPasscodeFresh = false;
        mIsUnlocking = false;
        //----------------------------------
        // Moves the cursor automatically to the next box and fills in the circle.
        mPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && s.length() > 0) {
                    mResettingToBlank = false;
                    mPin1.setTransformationMethod(new PasswordTransformationMethod());
                    mPin2.requestFocus();
                    mPin1.setBackgroundResource(R.drawable.pin_circle_filled);
                } // End if().
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //----------------------------------
        mPin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && s.length() > 0) {
                    mPin2.setTransformationMethod(new PasswordTransformationMethod());
                    mPin3.requestFocus();
                    mPin2.setBackgroundResource(R.drawable.pin_circle_filled);
                } // End if().
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Moves the cursor automatically to the previous box and empties that circle.
        mPin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    mPin1.setText("");
                    mPin1.requestFocus();
                    mPin1.setBackgroundResource(R.drawable.pin_circle_empty);
                    return true;
                } // End if().
                // Return false if the key pressed wasn't backspace.
                return false;
            } // End onKey().
        });
        //----------------------------------
        mPin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && s.length() > 0) {
                    mPin3.setTransformationMethod(new PasswordTransformationMethod());
                    mPin4.requestFocus();
                    mPin3.setBackgroundResource(R.drawable.pin_circle_filled);
                } // End if().
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Moves the cursor automatically to the previous box and empties that circle.
        mPin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    mPin2.setText("");
                    mPin2.requestFocus();
                    mPin2.setBackgroundResource(R.drawable.pin_circle_empty);
                    return true;
                } // End if().
                // Return false if the key pressed wasn't backspace.
                return false;
            } // End onKey().
        });
        //----------------------------------
        // Checks the fourth entry and authenticates the user or resets the entries if the entries are incorrect.
        mPin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 && s.length() > 0) {
                    mPin4.setBackgroundResource(R.drawable.pin_circle_filled);
                    mPin4.setTransformationMethod(new PasswordTransformationMethod());
                } // End if().
            } // End onTextChanged()

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            } // End beforeTextChanged()

            @Override
            public void afterTextChanged(Editable s) {
                if (mPasscodeFresh == false && mResettingToBlank == false && getApp().isPasscodeSet()) {
                    // Verify Passcode
                    if (isPinCorrect()) {
                        mIsUnlocking = true;
                        // Permits access if correct.
                        getApp().clearPasscode(); // unset activity lock.
                        getApp().setShouldSync(false);
                        // Report success to the caller.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // Notifies the user and resets the fields if incorrect.
                        mResettingToBlank = true;
                        clearPinValues();
                        mPinText.setText(R.string.incorrect_passcode);
                    } // End if/else().
                } else if (mResettingToBlank == false && mIsUnlocking == false && mPasscode1 == null) {
                    // Enter Passcode
                    // If the 1st entry is successful, saves the string.
                    mResettingToBlank = true;
                    mPasscode1 = getPinValues();
                    clearPinValues();
                    mPinText.setText(R.string.reenter_passcode);

                } else if (mResettingToBlank == false && mIsUnlocking == false) {
                    // Confirm New Passcode
                    // If the 2nd entry is successful, saves the string.
                    mPasscode2 = getPinValues();

                    if (mPasscode1.equals(mPasscode2)) {
                        // 1st and 2nd entry are the same.
                        mPasscodeFresh = true;
                        getApp().setPasscode(mPasscode1);
                        getApp().setShouldSync(false);
                        finish();

                    } else {
                        // 1st and 2nd entry are different
                        mResettingToBlank = true;
                        mPasscode1 = null;
                        mPasscode2 = null;
                        final String errorMessage = getString(R.string.passcodes_do_not_match) + "\n" + getString(R.string.please_enter_your_passcode);
                        mPinText.setText(errorMessage);
                        clearPinValues();
                    }
                } // End if/else().
            } // End afterTextChanged()
        });
        // Moves the cursor automatically to the previous box and empties that circle.
        mPin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    mPin3.setText("");
                    mPin3.requestFocus();
                    mPin3.setBackgroundResource(R.drawable.pin_circle_empty);
                    return true;
                } // End if().
                // Return false if the key pressed wasn't backspace.
                return false;
            } // End onKey().
        });
        //----------------------------------
        mPinText = findViewById(R.id.pincode_text);
        if (getApp().isPasscodeSet()) {
            mPinText.setText(R.string.turn_off_passcode);
        }

        // Show the keyboard automatically.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    } // End onCreate().

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getApp().setShouldSync(false);
                Intent intent = new Intent(this, SettingsListActivity.class);
                intent.putExtra("referrer", mReferrer);
                intent.putExtra("journalId", mLocalJournalId);
                intent.putExtra("entryId", mEntryRowId);
                intent.putExtra("currentTab", mLastTabIndex);
                intent.putExtra("photoId", mPhotoId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        getApp().setShouldSync(false);
        super.onBackPressed();
    }

    private boolean isPinCorrect() {
        final SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", Context.MODE_PRIVATE);
        final String passcodeHash = prefs.getString("passcode", "");

        return passcodeHash.equals(Utils.sha1(getPinValues()));
    }

    private void clearPinValues() {
        mPin1.setText("");
        mPin1.setBackgroundResource(R.drawable.pin_circle_empty);
        mPin2.setText("");
        mPin2.setBackgroundResource(R.drawable.pin_circle_empty);
        mPin3.setText("");
        mPin3.setBackgroundResource(R.drawable.pin_circle_empty);
        mPin4.setText("");
        mPin4.setBackgroundResource(R.drawable.pin_circle_empty);
        mPin1.requestFocus();
    } // End clearPinValues()

    private String getPinValues() {
        return mPin1.getText().toString() + mPin2.getText().toString() + mPin3.getText().toString() + mPin4.getText().toString();
    }
    //----------------------------------

    @Override
    public void onPause() {
        super.onPause();

        // Hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPin1.getWindowToken(), 0);
    } // End onPause()

    @Override
    protected void onResume() {
        super.onResume();
        Utils.autoSyncOnResume(this, this);
    } // End onResume()

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("referrer", mReferrer);
        // The ids stay null when the screen was started without extras; getLong reads a null as 0.
        outState.putSerializable("_id", mEntryRowId);
        outState.putSerializable("localJournalId", mLocalJournalId);
        outState.putInt("currentTab", mLastTabIndex);

        outState.putSerializable("photoId", mPhotoId);
    }

} // End Class()
