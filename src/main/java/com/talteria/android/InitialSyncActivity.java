package com.talteria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the first full sync after login or sign-up. A large first sync goes on through polling,
 * so the screen waits until no poll is pending. Then it opens onboarding (over the journal
 * list) for a new account, otherwise the journal list.
 */
public class InitialSyncActivity extends AppCompatActivity {

    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getApp().isPolling()) {
                openNextScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_sync);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver,
                new IntentFilter("com.talteria.android.SYNC_COMPLETED"));
        // A poll already under way (after a restart) reports through the same broadcast.
        SyncWorker.enqueue(getApp(), true);
    }

    private TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }

    private void openNextScreen() {
        if (isFinishing()) {
            return;
        }
        Intent journalList = new Intent(this, JournalListActivity.class);
        if (getApp().getShowOnboarding()) {
            startActivities(new Intent[] {journalList, new Intent(this, OnboardingActivity.class)});
        } else {
            startActivity(journalList);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver);
        super.onDestroy();
    }
}
