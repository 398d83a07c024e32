/*
 * Tests the poll that brings a first sync's data in blocks after SyncWorker queues it. run()
 * executes any Worker inline with hand-built WorkerParameters, and poll() runs PollingWorker for
 * the request id the app holds at that moment. Tests set the server's block size to 1 to force
 * several blocks, and tearDown sets it back to 50. The cases cover a poll that loses the network
 * and is retried, a second request queued while the first waits, and a hand-built block carrying a
 * journal with its cover and reminder.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talteria.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {

    /** Runs a worker as WorkManager would, on this thread. */
    static Result run(Class<? extends Worker> worker, Data input) throws Exception {
        // Gives the worker its input, a random id, no tags, run attempt 0 and an executor that
        // runs tasks inline; the remaining arguments are passed as null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // Each worker run this way needs a public (Context, WorkerParameters) constructor, and
        // doWork is called directly on this thread.
        return worker.getConstructor(Context.class, WorkerParameters.class)
                .newInstance(TalteriaApplication.getApp(), params).doWork();
    }

    static Result poll(TalteriaApplication app) throws Exception {
        // The request id is read when poll is called, so setPollSyncRequestId changes which
        // request gets polled.
        return run(PollingWorker.class, new Data.Builder().putString("requestId", app.getPollSyncRequestId()).build());
    }

    @Before
    public void setUp() {
        SyncTest.host();
    }

    @After
    public void tearDown() throws Exception {
        // Tests lower the block size to 1, so it is set back here to keep it from reaching later
        // tests.
        Screens.server().setPollBlockSize(50);
    }

    @Test
    public void aPollCutShortByGoingOfflineIsRunAgainUntilAllBlocksAreIn() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("poll-offline@example.com");
        StubServer server = Screens.server();
        long journal = server.list("poll-offline@example.com", "journal").get(0).get("id").getAsLong();
        for (int i = 0; i < 3; i++) {
            server.addEntry(journal, "Entry " + i, "");
        }
        // With one entry per block, the three entries take more than one poll block to arrive.
        server.setPollBlockSize(1);
        assertEquals(Result.success(), run(SyncWorker.class, Data.EMPTY));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the poll must return retry, not success or failure, so the
        // remaining blocks are fetched later.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Result.retry(), poll(app));
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the saved network info back, one more poll must finish the request, clear isPolling
        // and store all three entries.
        assertEquals(Result.success(), poll(app));

        assertFalse(app.isPolling());
        assertEquals(3, SyncTest.titles(TalteriaDbAdapter.getInstance(app)).size());
    }

    @Test
    public void aPollForANewRequestQueuedWhileAnotherWaitsIsPolledToo() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("poll-two@example.com");
        StubServer server = Screens.server();
        long journal = server.list("poll-two@example.com", "journal").get(0).get("id").getAsLong();
        for (int i = 0; i < 2; i++) {
            server.addEntry(journal, "Entry " + i, "");
        }
        server.setPollBlockSize(1);
        // A first sync queues its poll, which waits for the network; a second first sync (the last
        // sync time cleared meanwhile) queues the poll of its own request.
        assertEquals(Result.success(), run(SyncWorker.class, Data.EMPTY));
        app.clearLastSyncTime();
        assertEquals(Result.success(), run(SyncWorker.class, Data.EMPTY));
        // The stub server keys blocks by remote user id, a space, then the request id; the
        // hand-built block in the last test uses the same form.
        String second = app.getRemoteUserId() + " " + app.getPollSyncRequestId();

        SyncTest.online();
        // Reads the server's private block map by reflection and waits until the second request's
        // key is gone, holding the server's lock while reading.
        Map<String, List<JsonArray>> blocks = ReflectionHelpers.getField(server, "mPollBlocks");
        SyncTest.waitFor(() -> {
            synchronized (server) {
                return !blocks.containsKey(second);
            }
        });
    }

    @Test
    public void pollBlocksBringJournalCoversAndReminders() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("poll-block@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long trip = db.createJournal("Trip");
        db.createRedJournalCover(trip, 0);
        db.createReminderForFreeUser(trip, "daily", "evening", true, false, 0, 0);
        // The journal, its red cover and its daily reminder are synced up first, so the server
        // holds all three.
        assertEquals(Result.success(), run(SyncWorker.class, Data.EMPTY));

        // On another device the first sync answers this journal in a poll block.
        StubServer server = Screens.server();
        JsonObject journal = null;
        for (JsonObject j : server.list("poll-block@example.com", "journal")) {
            // Keeps the server journal named Trip, or the last one if several match.
            journal = j.get("name").getAsString().equals("Trip") ? j : journal;
        }
        JsonObject cover = server.list("poll-block@example.com", "cover").get(0);
        JsonObject reminder = server.list("poll-block@example.com", "reminder").get(0);
        for (JsonObject o : new JsonObject[] {journal, cover, reminder}) {
            // Each object is marked as an add, and the cover and reminder are nested inside the
            // journal in the shape a poll block takes.
            o.addProperty("sync_action", "add");
        }
        journal.add("journal_cover", cover);
        journal.add("reminders", new JsonArray());
        journal.getAsJsonArray("reminders").add(reminder);
        journal.add("entries", new JsonArray());
        JsonArray block = new JsonArray();
        block.add(journal);
        Map<String, List<JsonArray>> blocks = ReflectionHelpers.getField(server, "mPollBlocks");
        // With an empty local database and poll state set to one block with none retrieved, the
        // next poll must fetch exactly this block and rebuild all three rows.
        blocks.put(app.getRemoteUserId() + " other-device", List.of(block));
        db.emptyTables();
        app.setPollSyncRequestId("other-device");
        app.setTotalPollBlocks(1);
        app.setPollBlocksRetrieved(0);
        app.setShouldPoll(true);

        assertEquals(Result.success(), poll(app));

        Cursor journals = db.fetchJournalByRemoteId(journal.get("id").getAsLong());
        long local = journals.getLong(journals.getColumnIndexOrThrow("_id"));
        journals.close();
        Cursor covers = db.fetchJournalCoverByRemoteId(cover.get("id").getAsLong());
        assertEquals("red", covers.getString(covers.getColumnIndexOrThrow("name")));
        // The cover must point to the new local journal row that the poll created.
        assertEquals(local, covers.getLong(covers.getColumnIndexOrThrow("localJournalId")));
        covers.close();
        Cursor reminders = db.fetchRemindersForJournal(local);
        assertEquals(1, reminders.getCount());
        reminders.close();
    }
}
