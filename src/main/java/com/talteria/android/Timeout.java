/*
 * Schedules and cancels a one-shot wall-clock alarm that sends the TIMEOUT broadcast after either
 * 3 seconds or 5 minutes. Both start and cancel get their PendingIntent from buildIntent, which
 * uses the same action and request id each time.
 */
package com.talteria.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Timeout {

    private static final int REQUEST_ID = 0;

    private static final long SHORT_TIMEOUT = 3 * 1000L;
    private static final long LONG_TIMEOUT = 5 * 60 * 1000L;

    /**
     * Schedules the timeout broadcast after the short or the long delay.
     * @param context Context
     */
    public static void start(Context context, boolean useShortTimeout) {
        // The short delay gives now plus 3000 ms and the long one now plus 300000 ms. RTC counts
        // in wall-clock time and does not wake a sleeping device.
        long triggerAtMillis = System.currentTimeMillis() + (useShortTimeout ? SHORT_TIMEOUT : LONG_TIMEOUT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, buildIntent(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildIntent(context));
    }

    private static PendingIntent buildIntent(Context context) {
        Intent intent = new Intent("com.talteria.android.intent.action.TIMEOUT");
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is
        // created.
        return PendingIntent.getBroadcast(context, REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
