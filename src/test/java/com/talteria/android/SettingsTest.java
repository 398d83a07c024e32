/*
 * Checks the settings screens through their list rows, which are addressed by position, so
 * reordering the rows breaks these tests. A row click goes through performItemClick and an idle of
 * the main looper, and dialogs are answered through the latest AlertDialog. The passcode screen is
 * driven by filling its four boxes one digit each, and its result is handed back to settings by
 * hand. Other tests check where Up leads: the extras of journal, entry and photo go through
 * settings and the passcode screen and back, and a photo or entry that no longer qualifies is
 * replaced by -1. The help screen shows the version and the user's email.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh journal grid is built only to click its settings menu item; Screens.next then opens
     * the intent that click started.
     */
    private static SettingsListActivity openSettingsFromTheJournals() throws Exception {
        shadowOf(Robolectric.buildActivity(JournalListActivity.class).setup().get()).clickMenuItem(R.id.settings);
        return (SettingsListActivity) Screens.next();
    }

    private static void clickRow(SettingsListActivity settings, int position) {
        ListView list = settings.getListView();
        // The position also serves as the item id; idling lets the click's dialog or intent appear
        // before the caller looks for it.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton toggle(SettingsListActivity settings, int position) {
        // The toggle sits inside the row's view, so the row must already be laid out as a child of
        // the list.
        return settings.getListView().getChildAt(position).findViewById(R.id.list_item_toggle);
    }

    private static void clickDialogButton(int which) {
        // Idling after the click lets the button's handler finish before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pin must have at least four characters, or substring throws; each box gets one digit, in
     * order.
     */
    private static void typePasscode(Activity passcode, String pin) {
        int[] boxes = {R.id.passcode1, R.id.passcode2, R.id.passcode3, R.id.passcode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) passcode.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void rowsReachTheirResultsAndWipingGoesBackToTheLauncher() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        SettingsListActivity settings = openSettingsFromTheJournals();

        clickRow(settings, 1);
        // Row 1 starts a chooser wrapping an ACTION_SEND intent whose text contains a store link.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));

        // Row 4 asks for confirmation; the positive answer logs the user out, finishes settings
        // and starts the launcher activity.
        clickRow(settings, 4);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.isLoggedIn());
        assertTrue(settings.isFinishing());
        assertEquals(LoadingActivity.class, Screens.next().getClass());
    }

    @Test
    public void logOutGoesBackToTheLauncher() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        SettingsListActivity settings = openSettingsFromTheJournals();
        // The footer view is the adapter's last item; its log-out button is clicked directly.
        View footer = (View) settings.getListAdapter().getItem(settings.getListAdapter().getCount() - 1);

        footer.findViewById(R.id.logout_button).performClick();
        // isFinishing is polled because it does not yet hold right after the click.
        UpgradeTest.waitFor(settings::isFinishing);
        assertFalse(app.isLoggedIn());
        assertEquals(LoadingActivity.class, Screens.next().getClass());
    }

    @Test
    public void deletingTheAccountWipesTheDeviceAndGoesBackToTheLauncher() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("delete-me@example.com");
        // Auto sync is off so that no resume sync competes with the account deletion.
        app.setAutoSyncEnabled(false);
        SettingsListActivity settings = openSettingsFromTheJournals();

        // Row 5, after confirmation, finishes settings, shows a toast about an email and logs the
        // user out.
        clickRow(settings, 5);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        UpgradeTest.waitFor(settings::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You should receive an email"));
        assertFalse(app.isLoggedIn());
        assertEquals(LoadingActivity.class, Screens.next().getClass());
    }

    @Test
    public void thePasscodeIsSetTwiceAndTurnedOffFromSettings() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        SettingsListActivity settings = openSettingsFromTheJournals();

        // With no passcode set, the toggle opens the passcode screen; the same four digits entered
        // twice set it and finish the screen.
        toggle(settings, 0).performClick();
        Activity passcode = Screens.next();
        typePasscode(passcode, "1234");
        typePasscode(passcode, "1234");
        assertTrue(app.isPasscodeSet());
        assertTrue(passcode.isFinishing());

        // With a passcode set, the toggle opens the screen again, and one correct entry turns it
        // off with RESULT_OK.
        toggle(settings, 0).performClick();
        passcode = Screens.next();
        typePasscode(passcode, "1234");
        assertFalse(app.isPasscodeSet());
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        // The result is delivered to settings by receiveResult, after which row 0's info reads
        // "Off".
        shadowOf(settings).receiveResult(passcode.getIntent(), Activity.RESULT_OK, null);
        assertEquals("Off", ((Map<?, ?>) settings.getListAdapter().getItem(0)).get("info"));
    }

    @Test
    public void thePasscodeScreenOpenedWithoutExtrasOutlivesARecreationAndGoesUpToSettings() throws Exception {
        Screens.loggedIn();
        // Opened with no extras, the screen must survive a recreation and still send Up to
        // settings.
        ActivityController<PasscodeActivity> passcode = Robolectric.buildActivity(PasscodeActivity.class).setup();

        passcode.recreate();
        passcode.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(passcode.get()).getNextStartedActivity();
        assertEquals(SettingsListActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void thePasscodeScreenKeepsTheJournalAndEntryOfSettingsBothWays() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journalId = db.createJournal("Trips");
        long entryId = db.createEntry("Day one", "text", 0, journalId);
        // Extras as if settings had been opened from an entry.
        Intent intent = new Intent(app, SettingsListActivity.class).putExtra("referrer", "EntriesActivity")
                .putExtra("journalId", journalId).putExtra("entryId", entryId);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class, intent).setup().get();

        toggle(settings, 0).performClick();
        // Up from the passcode screen reopens settings, and Up from that settings goes on to the
        // entry with the same journal and entry ids.
        Screens.next().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        SettingsListActivity back = (SettingsListActivity) Screens.next();
        back.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(back).getNextStartedActivity();
        assertEquals(EntriesActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(journalId, up.getLongExtra("journalId", 0));
        assertEquals(entryId, up.getLongExtra("entryId", 0));
    }

    @Test
    public void upFromSettingsGoesToTheEntryWhenTheSyncRemovedThePhotoItCameFrom() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("photo-gone@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journalId = db.createJournal("Garden");
        long entryId = db.createEntry("Roses", "text", 0, journalId);
        // A photo id that no row in the fresh database has.
        Intent intent = new Intent(app, SettingsListActivity.class).putExtra("referrer", "ViewPhotoActivity")
                .putExtra("journalId", journalId).putExtra("entryId", entryId).putExtra("photoId", 999999L);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class, intent).setup().get();
        UpgradeTest.waitForBackgroundWork(); // the sync on resume, after which Settings checks its ids again

        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(settings).getNextStartedActivity();
        // With the photo gone, Up falls back to the entry it belonged to.
        assertEquals(EntriesActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(entryId, up.getLongExtra("entryId", 0));

        // The entry of the photo is locked by the time the sync ends: Up goes to the journal's entries.
        db.lockEntry(entryId, journalId, "secret", "hint", false);
        settings = Robolectric.buildActivity(SettingsListActivity.class, intent).setup().get();
        UpgradeTest.waitForBackgroundWork();
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        up = shadowOf(settings).getNextStartedActivity();
        assertEquals(EntriesActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(-1, up.getLongExtra("entryId", 0));
        assertEquals(-1, up.getLongExtra("photoId", 0));
    }

    @Test
    public void helpShowsTheVersionAndTheEmailAndGoesUpToTheJournals() throws Exception {
        TalteriaApplication app = Screens.loggedIn();
        // Help is opened from the menu of the screen the start ends on; the email shown is the one
        // loggedIn stored.
        shadowOf(Screens.start()).clickMenuItem(R.id.help);
        Activity help = Screens.next();

        assertTrue(Screens.texts(help.findViewById(R.id.version_number)).contains(app.getAppVersion()));
        assertTrue(Screens.texts(help.findViewById(R.id.user_email)).contains("ann@example.com"));
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up from help goes to the journal grid.
        assertEquals(JournalListActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
