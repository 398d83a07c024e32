package com.talteria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The lock screen, shown over a locking screen when the app is locked and by reminder
 * notifications. The correct passcode unlocks the app and reopens the last screen with the
 * extras it was left with. It is no locking screen itself, so it cannot lock itself.
 */
public class AppLockedActivity extends AppCompatActivity {

    private EditText mPasscode;
    private TextView mPinText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_locked);

        mPinText = (TextView) findViewById(R.id.app_locked_text);
        mPinText.setText(R.string.please_enter_your_passcode);
        mPasscode = (EditText) findViewById(R.id.app_locked_passcode);
        mPasscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passcodes have 4 digits; the fourth one triggers the check.
                if (s.length() == 4) {
                    checkPasscode(s.toString());
                }
            }
        });
    }

    private void checkPasscode(String pin) {
        SharedPreferences prefs = getSharedPreferences("TalteriaPrefs", Context.MODE_PRIVATE);
        if (!prefs.getString("passcode", "").equals(Utils.sha1(pin))) {
            mPinText.setText(R.string.incorrect_passcode);
            mPasscode.setText("");
            return;
        }
        TalteriaApplication app = (TalteriaApplication) getApplication();
        app.setUnlocked();

        String lastActivity = app.getLastActivity();
        Intent intent = new Intent();
        intent.setClassName(this, lastActivity != null ? lastActivity : JournalListActivity.class.getName());
        intent.putExtra("journalId", app.getLastJournalId());
        intent.putExtra("entryId", app.getLastEntryId());
        intent.putExtra("currentTab", app.getLastTab());
        intent.putExtra("photoId", app.getLastPhotoId());
        intent.putExtra("referrer", app.getReferrer());
        intent.putExtra("openNewEntry", getIntent().getBooleanExtra("openNewEntry", false));
        // A screen still open below the lock screen is brought back as it was rather than made
        // again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.clearAppLockedInfo();
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Going back would only reach the locked screen, which shows this one again.
        moveTaskToBack(true);
    }
}
