/*
 * Bound service that listens for the TIMEOUT broadcast sent by Timeout's alarm. On each broadcast
 * it locks the app when a passcode is set, locks auto-locking journals and clears notifications.
 * The receiver is registered in onCreate and unregistered in onDestroy, so a timeout only has an
 * effect while the service exists. Clients bind to it and reach the instance through
 * TimeoutBinder.
 */
package com.talteria.android;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class TimeoutService extends Service {

    private BroadcastReceiver mIntentReceiver;
    private final IBinder mBinder = new TimeoutBinder();

    public class TimeoutBinder extends Binder {
        TimeoutService getService() {
            return TimeoutService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.talteria.android.intent.action.TIMEOUT")) {
                    timeout(context);
                }
            }
        };

        IntentFilter timeoutFilter = new IntentFilter();
        timeoutFilter.addAction("com.talteria.android.intent.action.TIMEOUT");
        // From Android 13 a runtime receiver must state whether it is exported; here it is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mIntentReceiver, timeoutFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mIntentReceiver, timeoutFilter);
        }
    }

    public TalteriaApplication getApp() {
        return (TalteriaApplication) getApplication();
    }

    private void timeout(Context context) {
        // The app lock depends on a passcode being set, but auto-locking journals are locked and
        // notifications cleared in every case.
        if (getApp().isPasscodeSet()) {
            getApp().setLocked();
        }

        getApp().lockAutoLockingJournals();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted.
        nm.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
