package com.talteria.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens behind the app passcode. While such a screen exists it keeps TimeoutService
 * bound, so the timeout broadcast is received. Leaving the screen starts the timeout and records
 * the screen for the lock screen; coming back cancels the timeout and shows the lock screen when
 * the app has been locked meanwhile.
 */
public class LockingActivity extends AppCompatActivity {

    /** Set to false just before control leaves for another app (gallery, camera), for the long timeout. */
    protected boolean mUseShortTimeout = true;
    /** Set to false by a screen that must not start the timeout or show the lock screen. */
    protected boolean mLockEnabled = true;

    private final ServiceConnection mTimeoutConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, TimeoutService.class), mTimeoutConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timeout.cancel(this);
        mUseShortTimeout = true;
        if (mLockEnabled && getApp().isLocked()) {
            startActivity(new Intent(this, AppLockedActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The full class name, as the push handlers store it, so the lock screen can reopen it.
        getApp().setLastActivity(getClass().getName());
        if (mLockEnabled) {
            Timeout.start(this, mUseShortTimeout);
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mTimeoutConnection);
        super.onDestroy();
    }
}
