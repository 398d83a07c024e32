package com.talteria.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It only decides where the app starts: the welcome pages when logged out, the
 * first sync when logged in but never synced, otherwise the journal list (which shows the lock
 * screen itself when the app is locked).
 */
public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalteriaApplication app = (TalteriaApplication) getApplication();
        Intent intent;
        if (!app.isLoggedIn()) {
            intent = new Intent(this, WelcomeFlowActivity.class);
        } else if (app.getLastSyncTime() == 0) {
            intent = new Intent(this, InitialSyncActivity.class);
        } else {
            intent = new Intent(this, JournalListActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
