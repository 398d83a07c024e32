package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The reminder jobs, from a logged-in start through the journal's settings. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private TalteriaApplication mApp;
    private TalteriaDbAdapter mDb;
    private long mDiary;

    @Before
    public void logIn() {
        mApp = Screens.loggedIn();
        mDb = TalteriaDbAdapter.getInstance(mApp).open();
        mDb.emptyTables();
        mApp.setShowReminderSetup(false);
        mDiary = mDb.createJournal("Diary");
    }

    /** The journal's reminders screen, reached from the grid through the journal's settings. */
    private RemindersListActivity reminders() throws Exception {
        JournalSettingsListActivity settings = JournalsTest.settings(Screens.start(), 1);
        JournalsTest.clickRow(settings.getListView(), 3);
        return (RemindersListActivity) Screens.next();
    }

    private static View row(RemindersListActivity reminders, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return reminders.getListView().getChildAt(position);
    }

    /** A long press on a row, as the list hands it to its long-click listener. */
    private static boolean longPress(RemindersListActivity reminders, int position) {
        ListView list = reminders.getListView();
        return list.getOnItemLongClickListener().onItemLongClick(list, row(reminders, position), position, list.getItemIdAtPosition(position));
    }

    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The journal's reminders that the next sync sends to the server. */
    private Cursor toSync() {
        Cursor reminders = mDb.fetchChangedRemindersForJournal(mDiary, mApp.getLastSyncTime());
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        return reminders;
    }

    private static long number(Cursor row, String column) {
        return row.getLong(row.getColumnIndexOrThrow(column));
    }

    @Test
    public void aFreeUserCreatesOneReminderAtATimeOfDayAndMeetsTheUpgradeForASecond() throws Exception {
        RemindersListActivity reminders = reminders();
        row(reminders, 0).findViewById(R.id.new_entry_button).performClick();
        ReminderEdit edit = (ReminderEdit) Screens.next();
        assertEquals(View.GONE, edit.findViewById(R.id.time_picker_section).getVisibility());
        select(edit, R.id.general_time_spinner, 1);
        edit.findViewById(R.id.checkbox_send_email).performClick();
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());

        Cursor reminder = toSync();
        assertEquals("daily", reminder.getString(reminder.getColumnIndex("frequency")));
        assertEquals("noon", reminder.getString(reminder.getColumnIndex("general_time")));
        assertEquals(1, number(reminder, "send_email"));
        assertEquals(1, number(reminder, "send_mobile"));
        reminder.close();

        row(reminders, 0).findViewById(R.id.new_entry_button).performClick();
        assertEquals("new_reminder_button", JournalsTest.nextIntent().getStringExtra("source"));
    }

    @Test
    public void aProUserSetsTheHourAndWeekdayAndLaterEditsTheReminder() throws Exception {
        mApp.setUserPro(true);
        RemindersListActivity reminders = reminders();
        shadowOf(reminders).clickMenuItem(R.id.new_reminder);
        ReminderEdit edit = (ReminderEdit) Screens.next();
        select(edit, R.id.how_often_spinner, 2);
        select(edit, R.id.what_week_day_spinner, 3);
        edit.findViewById(R.id.selected_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.save_button).performClick();

        Cursor reminder = toSync();
        assertEquals("weekly", reminder.getString(reminder.getColumnIndex("frequency")));
        assertEquals(Arrays.asList(7L, 30L, 3L), Arrays.asList(number(reminder, "hour"), number(reminder, "minute"), number(reminder, "weekday")));
        reminder.close();

        reminders = reminders();
        assertEquals(Arrays.asList("Every Wednesday at 7:30 AM"), Screens.texts(row(reminders, 1)));
        JournalsTest.clickRow(reminders.getListView(), 1);
        edit = (ReminderEdit) Screens.next();
        select(edit, R.id.how_often_spinner, 0);
        edit.findViewById(R.id.save_button).performClick();
        reminder = toSync();
        assertEquals("daily", reminder.getString(reminder.getColumnIndex("frequency")));
        reminder.close();
    }

    @Test
    public void aLongPressedReminderIsDeleted() throws Exception {
        mDb.createReminderForFreeUser(mDiary, "daily", "morning", true, false, 1, 0);
        RemindersListActivity reminders = reminders();
        assertEquals(Arrays.asList("Every day in the morning"), Screens.texts(row(reminders, 1)));

        ListView list = reminders.getListView();
        ReminderActionModeHelper actions = (ReminderActionModeHelper) list.getOnItemLongClickListener();
        assertTrue(longPress(reminders, 1));
        actions.onActionItemClicked(actions.activeMode, actions.activeMode.getMenu().findItem(R.id.reminder_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, mDb.countRemindersForJournal(mDiary));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aLongPressOnTheNewReminderCellStartsNoAction() throws Exception {
        // Slip: the cell has no reminder_wrapper, and the long press crashed.
        RemindersListActivity reminders = reminders();

        assertFalse(longPress(reminders, 0));
        assertNull(((ReminderActionModeHelper) reminders.getListView().getOnItemLongClickListener()).activeMode);
    }
}
