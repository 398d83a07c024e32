/*
 * Checks syncing against the stub server: "Sync Now" in settings, a sync queued in WorkManager
 * while offline, two overlapping AutoSyncTasks, resume syncs controlled by the auto sync toggle,
 * and error reports for a refused sync. Before each test, host resets WorkManager's singletons,
 * its trackers and the database so that this test's application owns them. online fakes a
 * validated network and tells the registered callbacks, and waitFor idles the main looper while
 * background threads work. After each test, Screens.server restores the API address and drops the
 * Retrofit clients, which one test points at an address where sync fails.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.google.gson.JsonObject;
import com.talteria.android.network.RetrofitFactory;
import com.talteria.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The host: the app runs in its own default process (WorkManager's scheduler runs work only
     * there), with a WorkManager (and its network tracker) and a database of its own (Robolectric
     * makes a new application per test, while their singletons would keep those of an earlier test).
     */
    static void host() {
        // The process name is set equal to the package name so that WorkManager treats this as the
        // default process and runs work.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.processName = info.packageName;
        // Both WorkManager instances are cleared so the next getInstance builds one for this
        // test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Trackers are cleared too, or the network tracker of an earlier test would be reused.
        Trackers.setInstance(null);
        TalteriaDbAdapter.getInstance(RuntimeEnvironment.getApplication()).open().emptyTables();
    }

    /** The host's network comes online with the capabilities WorkManager waits for. */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // INTERNET and VALIDATED are both added, as a network-constrained worker waits for both.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Setting the capabilities does not notify anyone, so each registered callback is called
        // by hand.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    /** Runs the main looper until the condition holds (background threads do the work meanwhile). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds; each pass idles the main looper, then sleeps 20 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final background step posted before the condition is
        // checked; a false condition fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> names(List<JsonObject> rows, String field) {
        List<String> names = new ArrayList<>();
        for (JsonObject row : rows) {
            // A row without the field makes get return null and this line throw.
            names.add(row.get(field).getAsString());
        }
        return names;
    }

    /** The position of the settings row with this title. */
    static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not maps, such as a footer view, are skipped; a missing title fails
            // with the title as the message.
            if (item instanceof Map && title.equals(((Map<?, ?>) item).get("title"))) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /** Clicks the settings row with this title, as a tap would. */
    static void clickSetting(SettingsListActivity settings, String title) {
        ListView list = settings.getListView();
        int i = position(list, title);
        // A null view is passed, so this works only while the row's click handling does not need
        // the view.
        list.performItemClick(null, i, i);
    }

    /** The settings screen, opened from the journal grid's menu. */
    static SettingsListActivity openSettings() throws Exception {
        JournalListActivity journals = Robolectric.buildActivity(JournalListActivity.class).setup().get();
        shadowOf(journals).clickMenuItem(R.id.settings);
        return (SettingsListActivity) Screens.next();
    }

    @Before
    public void setUp() {
        host();
    }

    @After
    public void tearDown() throws Exception {
        Screens.server();
    }

    @Test
    public void syncNowInSettingsSendsTheLocalChangesAndBringsTheServers() throws Exception {
        // The network is online before login so that queued work is not held back.
        online();
        TalteriaApplication app = Screens.loggedInOnServer("sync-now@example.com");
        app.setAutoSyncEnabled(false);
        StubServer server = Screens.server();
        server.addEntry(server.addJournal("sync-now@example.com", "Web Journal"), "Written on the web", "<p>hi</p>");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journal = db.createJournal("Phone Journal");
        long entry = db.createEntry("On the bus", "<p>notes</p>", 0, journal);
        // This draft is deleted between the two syncs, so the server ends with the web entry and
        // "On the bus" only, in that order.
        long draft = db.createEntry("Draft", "", 0, journal);
        long tag = db.createTag("travel");
        db.addTagToEntry(tag, journal, entry, 0);
        db.addTagToJournal(tag, journal);
        // The tag links and this reminder each reach the server once.
        db.createReminderForFreeUser(journal, "daily", "morning", true, false, 0, 0);

        SettingsListActivity settings = openSettings();
        clickSetting(settings, "Sync Now");
        // Sync Now shows a dialog while it runs; its closing marks the end of the sync.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        db.deleteEntry(draft);
        // The journal's last-updated time is bumped so the second sync carries the draft's
        // deletion.
        db.updateJournalLastUpdated(journal);
        clickSetting(settings, "Sync Now");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(names(server.list("sync-now@example.com", "journal"), "name").contains("Phone Journal"));
        assertEquals(List.of("Written on the web", "On the bus"), names(server.list("sync-now@example.com", "entry"), "title"));
        assertEquals(1, server.list("sync-now@example.com", "entry_tag").size());
        assertEquals(1, server.list("sync-now@example.com", "journal_tag").size());
        assertEquals(1, server.list("sync-now@example.com", "reminder").size());
        // The web entry is pulled into the local database.
        assertTrue(titles(db).contains("Written on the web"));
        // A sync that succeeds shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncNowThatFailsClosesTheDialogAndSaysSo() throws Exception {
        online();
        Screens.loggedInOnServer("sync-fails@example.com");
        // Only the authenticated client is dropped, so the sync is built against this address
        // while the login already done stands.
        System.setProperty("talteria.api", "http://127.0.0.1:9/api/");
        ReflectionHelpers.setStaticField(RetrofitFactory.class, "authenticatedRetrofit", null);

        clickSetting(openSettings(), "Sync Now");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncNowWhileAnotherSyncWaitsForTheNetworkRunsOnceOnline() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("sync-queued@example.com");
        app.setAutoSyncEnabled(false);
        // Queued while no network is online, so this sync waits; Sync Now is clicked while it
        // waits, and the journal still reaches the server once the network comes up.
        SyncWorker.enqueue(app, false);
        TalteriaDbAdapter.getInstance(app).open().createJournal("Written offline");

        clickSetting(openSettings(), "Sync Now");
        online();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(names(Screens.server().list("sync-queued@example.com", "journal"), "name").contains("Written offline"));
    }

    @Test
    public void aSyncStartedWhileAnotherRunsLeavesTheChangesAndTheFlagToIt() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("sync-twice@example.com");
        app.setAutoSyncEnabled(false);
        TalteriaDbAdapter.getInstance(app).open().createJournal("Phone Journal");
        SettingsListActivity settings = openSettings();
        // Two syncs as SyncWorker runs them, the second starting while the first is under way.
        AutoSyncTask first = new AutoSyncTask(app, settings, false, true);
        AutoSyncTask second = new AutoSyncTask(app, settings, false, true);
        first.onPreExecute();
        second.onPreExecute();
        second.onPostExecute(second.doInBackground());

        assertTrue(app.isAppSyncing());
        assertFalse(names(Screens.server().list("sync-twice@example.com", "journal"), "name").contains("Phone Journal"));
        first.onPostExecute(first.doInBackground());
        assertFalse(app.isAppSyncing());
        assertTrue(names(Screens.server().list("sync-twice@example.com", "journal"), "name").contains("Phone Journal"));
    }

    @Test
    public void screensSyncWhenTheyResumeUntilAutoSyncIsTurnedOff() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("auto-sync@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        db.createJournal("Before");
        SettingsListActivity settings = openSettings();
        // Opening settings syncs on resume; waiting here lets "Before" reach the server before
        // auto sync is turned off.
        waitFor(() -> !app.isAppSyncing());

        ListView list = settings.getListView();
        int row = position(list, "Auto Sync");
        // The toggle of a view built fresh by the adapter is clicked, not one laid out in the
        // list.
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_item_toggle).performClick();
        db.createJournal("After");
        // A screen resumed with auto sync off does not sync, so "After" stays local, and no
        // notification is shown.
        Robolectric.buildActivity(JournalListActivity.class).setup();
        waitFor(() -> !app.isAppSyncing());

        List<String> journals = names(Screens.server().list("auto-sync@example.com", "journal"), "name");
        assertTrue(journals.contains("Before"));
        assertFalse(app.getAutoSyncEnabled());
        assertFalse(journals.contains("After"));
        assertEquals(List.of(), shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
    }

    @Test
    public void aSyncTheServerRefusesIsReportedToIt() throws Exception {
        Screens.loggedInOnServer("sync-report@example.com");
        StubServer server = Screens.server();
        // With the user's tokens revoked, the worker's sync is refused with 401.
        server.revokeTokens("sync-report@example.com");

        PollingTest.run(SyncWorker.class, Data.EMPTY);

        // The report arrives after the worker, so the reports are polled until one names this
        // user; it must name the sync endpoint and 401.
        waitFor(() -> server.errorReports().stream().anyMatch(r -> r.contains("User: sync-report@example.com")));
        String report = server.errorReports().stream().filter(r -> r.contains("User: sync-report@")).findFirst().get();
        assertTrue(report, report.contains("Endpoint: /api/user/sync") && report.contains("401"));
    }

    static List<String> titles(TalteriaDbAdapter db) {
        List<String> titles = new ArrayList<>();
        // Every entry in the database, in the cursor's order; the cursor is closed after reading.
        Cursor c = db.fetchAllEntries();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        c.close();
        return titles;
    }
}
