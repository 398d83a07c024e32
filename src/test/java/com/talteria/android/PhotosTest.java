/*
 * Tests run photos and custom journal covers through a full round trip with the stub server. Each
 * test writes local rows backed by real files, runs SyncWorker on this thread, and runs whichever
 * upload or download service the sync started. It then empties the tables and the last sync time
 * and syncs again as another device would, expecting downloaded files named after the server id.
 * Other cases cover data that does not decode, an upload the server refuses, and stored addresses
 * whose query holds a slash or that do not parse. The static helpers are shared with other tests,
 * for example PushTest uses runStartedService.
 */
package com.talteria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.work.Data;

import com.google.gson.JsonObject;
import com.talteria.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** A real JPEG in the app's image folder, as a picked photo is saved there. */
    static File jpeg(String name) throws Exception {
        // A new BufferedImage is all zero, so this writes an 8x6 black picture as real JPEG data
        // that decoders can read.
        File file = new File(Utils.getImagePath(RuntimeEnvironment.getApplication()), name);
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static byte[] download(String url) throws Exception {
        // Reads the whole response body, so the tests can compare it byte for byte with the local
        // file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Runs a service for an intent, as the host would: its onHandleIntent, on this thread. */
    static void handle(Class<? extends IntentService> service, Intent intent) {
        // Builds and creates the service, then calls its protected onHandleIntent by reflection
        // with the same intent, so the work runs on the test thread and not on an IntentService
        // worker thread.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(service, intent).create().get(),
                "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /** Runs the next service that the app started. */
    static void runStartedService(Class<? extends IntentService> expected) {
        // If no service was started the intent is null and the next line throws. The class name
        // check makes sure the right service is run.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        handle(expected, intent);
    }

    static String photoColumn(TalteriaDbAdapter db, String column) {
        // Reads the first photo row; with no rows moveToFirst is false and getString fails. The
        // cursor is closed on every call because waitFor lambdas call this again and again.
        Cursor photos = db.fetchAllPhotos();
        photos.moveToFirst();
        String value = photos.getString(photos.getColumnIndexOrThrow(column));
        photos.close();
        return value;
    }

    @Before
    public void setUp() {
        SyncTest.host();
    }

    @Test
    public void aNewPhotoUploadsDuringSyncAndAnotherDeviceDownloadsItAndShowsItInTheEntryList() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("photo-sync@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journal = db.createJournal("Walks");
        long entry = db.createEntry("Lake", "", 0, journal);
        File photo = jpeg("talteria_1.jpg");
        db.createPhoto(entry, 0, photo.getName(), photo.getName(), 1, journal);

        // The sync must start ImageUploaderService, and running it sends the file to the server.
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        runStartedService(ImageUploaderService.class);

        StubServer server = Screens.server();
        JsonObject uploaded = server.list("photo-sync@example.com", "photo").get(0);
        // Equal bytes show that the server returned exactly the uploaded file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(uploaded.get("large_url").getAsString()));

        // With the local tables and the last sync time cleared, the next sync is a first sync, as
        // on another device.
        db.emptyTables();
        app.clearLastSyncTime();
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        runStartedService(ImageDownloaderService.class);

        String thumbnail = photoColumn(db, "smallUrl");
        // The thumbnail gets the local name thumb_photo_<server id>.jpg; for server id 7 that is
        // thumb_photo_7.jpg.
        assertEquals("thumb_photo_" + uploaded.get("id").getAsLong() + ".jpg", thumbnail);
        assertTrue(new File(Utils.getImagePath(app), thumbnail).exists());

        Cursor journals = db.fetchAllJournals();
        long local = -1;
        // The old journal row was removed by emptyTables, so the synced journal is found again by
        // name; local stays -1 if no row matches.
        for (journals.moveToFirst(); !journals.isAfterLast(); journals.moveToNext()) {
            if (journals.getString(journals.getColumnIndexOrThrow("name")).equals("Walks")) {
                local = journals.getLong(journals.getColumnIndexOrThrow("_id"));
            }
        }
        journals.close();
        EntriesActivity entries = Robolectric.buildActivity(EntriesActivity.class,
                new Intent(app, EntriesActivity.class).putExtra("journalId", local)).setup().get();
        // The large photo is awaited only after going online. waitFor polls until largeUrl becomes
        // photo_<server id>.jpg.
        SyncTest.online();
        SyncTest.waitFor(() -> photoColumn(db, "largeUrl").equals("photo_" + uploaded.get("id").getAsLong() + ".jpg"));
        ListView list = ((EntryListActivity) entries.getSupportFragmentManager()
                .findFragmentByTag(EntriesActivity.TAB_ENTRIES_TAG)).getListView();
        // Waits until the list row at child index 1 shows a drawable in its entry photo view.
        SyncTest.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.entry_photo)).getDrawable() != null);
        assertTrue(new File(Utils.getImagePath(app), photoColumn(db, "largeUrl")).exists());

        // An address whose query string holds a slash, as signed storage addresses can.
        Cursor photos = db.fetchAllPhotos();
        photos.moveToFirst();
        long photoRow = photos.getLong(photos.getColumnIndexOrThrow("_id"));
        photos.close();
        // A query holding a slash is added to the served address, and the worker must still store
        // the plain photo_<server id>.jpg name.
        db.updatePhotoLargeUrl(photoRow, uploaded.get("large_url").getAsString() + "?v=1/2");
        PollingTest.run(EntryLargePhotoDownloadWorker.class, new Data.Builder().putLong("photoId", photoRow).build());
        assertEquals("photo_" + uploaded.get("id").getAsLong() + ".jpg", photoColumn(db, "largeUrl"));
    }

    @Test
    public void aThumbnailThatDoesNotDecodeLeavesThePhotoOnItsRemoteAddress() throws Exception {
        // As on a device, data that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        TalteriaApplication app = Screens.loggedInOnServer("photo-broken@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journal = db.createJournal("Walks");
        File broken = new File(Utils.getImagePath(app), "talteria_5.jpg");
        // The file holds plain text and no image data, yet it is created and uploaded as a photo.
        Files.write(broken.toPath(), "no picture".getBytes());
        db.createPhoto(db.createEntry("Lake", "", 0, journal), 0, broken.getName(), broken.getName(), 1, journal);
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        runStartedService(ImageUploaderService.class);

        db.emptyTables();
        app.clearLastSyncTime();
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        runStartedService(ImageDownloaderService.class);

        // When the thumbnail does not decode, smallUrl keeps its http address and does not take a
        // local file name.
        assertTrue(photoColumn(db, "smallUrl").startsWith("http"));
    }

    @Test
    public void aPhotoUploadTheServerRefusesStaysPendingAndIsReported() throws Exception {
        // The error report's task may run before the refused upload's reply is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TalteriaApplication app = Screens.loggedInOnServer("photo-refused@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journal = db.createJournal("Walks");
        File photo = jpeg("talteria_6.jpg");
        db.createPhoto(db.createEntry("Lake", "", 0, journal), 0, photo.getName(), photo.getName(), 1, journal);
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        // Tokens are revoked after the sync queued the upload, so the server refuses the upload
        // that runs next.
        Screens.server().revokeTokens("photo-refused@example.com");
        runStartedService(ImageUploaderService.class);

        // The refused photo must still be pending upload, and an error report naming the user must
        // reach the server.
        Cursor pending = db.fetchAllPhotosPendingUpload();
        assertEquals(1, pending.getCount());
        pending.close();
        assertTrue(Screens.server().errorReports().stream().anyMatch(r -> r.contains("User: photo-refused@")));
    }

    @Test
    public void aCustomJournalCoverUploadsAndAnotherDeviceDownloadsIt() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("cover-sync@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        File picked = jpeg("talteria_2.jpg");
        db.createCustomJournalCover(db.createJournal("Garden"), 0, picked.getName(), picked.getName());
        // Online comes before the sync here because the cover upload is not run by hand; the test
        // waits until normal_url is set instead.
        SyncTest.online();

        PollingTest.run(SyncWorker.class, Data.EMPTY);
        StubServer server = Screens.server();
        SyncTest.waitFor(() -> !server.list("cover-sync@example.com", "cover").get(0).get("normal_url").getAsString().isEmpty());
        JsonObject cover = server.list("cover-sync@example.com", "cover").get(0);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), download(cover.get("normal_url").getAsString()));

        db.emptyTables();
        app.clearLastSyncTime();
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        // The downloaded cover file is named jc_cover_<server id>.jpg; for server id 3 that is
        // jc_cover_3.jpg.
        String downloaded = "jc_cover_" + cover.get("id").getAsLong() + ".jpg";
        SyncTest.waitFor(() -> {
            Cursor covers = db.fetchJournalCoverByRemoteId(cover.get("id").getAsLong());
            boolean done = covers.moveToFirst() && covers.getString(covers.getColumnIndexOrThrow("normalUrl")).equals(downloaded);
            covers.close();
            return done;
        });
        assertTrue(new File(Utils.getImagePath(app), downloaded).exists());

        // An address whose query string holds a slash, as signed storage addresses can.
        Cursor covers = db.fetchJournalCoverByRemoteId(cover.get("id").getAsLong());
        long coverRow = covers.getLong(covers.getColumnIndexOrThrow("_id"));
        // Keeps the cover's name and journal link and changes only the URL, adding a query that
        // holds a slash.
        db.updateJournalCoverUrlFromRemote(coverRow, cover.get("normal_url").getAsString() + "?v=1/2",
                covers.getString(covers.getColumnIndexOrThrow("name")), covers.getLong(covers.getColumnIndexOrThrow("localJournalId")));
        covers.close();
        // The worker gets the local cover row id, and afterwards normalUrl must again be the
        // jc_cover file name.
        PollingTest.run(JournalCoverDownloadWorker.class, new Data.Builder().putLong("journalCoverId", coverRow).build());
        covers = db.fetchJournalCoverByRemoteId(cover.get("id").getAsLong());
        assertEquals(downloaded, covers.getString(covers.getColumnIndexOrThrow("normalUrl")));
        covers.close();
    }

    /** Runs a service started by its intent with this row id. */
    static void start(Class<? extends IntentService> service, long id) {
        // These services read the row to work on from the _id extra.
        handle(service, new Intent(RuntimeEnvironment.getApplication(), service).putExtra("_id", id));
    }

    @Test
    public void theOldServicesUploadAndDownloadCoversAndLargePhotosWhenStartedByTheirIntent() throws Exception {
        TalteriaApplication app = Screens.loggedInOnServer("old-services@example.com");
        TalteriaDbAdapter db = TalteriaDbAdapter.getInstance(app).open();
        long journal = db.createJournal("Old");
        long cover = db.createCustomJournalCover(journal, 0, jpeg("talteria_3.jpg").getName(), "talteria_3.jpg");
        db.createPhoto(db.createEntry("Pic", "", 0, journal), 0, jpeg("talteria_4.jpg").getName(), "talteria_4.jpg", 1, journal);
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        // After the sync's photo upload, the old cover uploader runs by row id, and the server
        // must then hold an http normal_url for the cover.
        runStartedService(ImageUploaderService.class);
        start(JournalCoverUploaderService.class, cover);
        JsonObject served = Screens.server().list("old-services@example.com", "cover").get(0);
        assertTrue(served.get("normal_url").getAsString().startsWith("http"));

        db.emptyTables();
        app.clearLastSyncTime();
        PollingTest.run(SyncWorker.class, Data.EMPTY);
        long coverId = served.get("id").getAsLong();
        Cursor covers = db.fetchJournalCoverByRemoteId(coverId);
        long coverRow = covers.getLong(covers.getColumnIndexOrThrow("_id"));
        // Addresses whose query string holds a slash, as signed storage addresses can.
        db.updateJournalCoverUrlFromRemote(coverRow, covers.getString(covers.getColumnIndexOrThrow("normalUrl")) + "?v=1/2",
                covers.getString(covers.getColumnIndexOrThrow("name")), covers.getLong(covers.getColumnIndexOrThrow("localJournalId")));
        // The cover downloader runs by row id on the address with a slash in its query.
        start(JournalCoverDownloaderService.class, coverRow);
        covers.close();
        Cursor photos = db.fetchAllPhotos();
        photos.moveToFirst();
        long photoRow = photos.getLong(photos.getColumnIndexOrThrow("_id"));
        String large = photos.getString(photos.getColumnIndexOrThrow("largeUrl"));
        // A slash query is added to the thumbnail address before ImageDownloaderService fetches it
        // by row id.
        db.updatePhotoSmallUrl(photoRow, photos.getString(photos.getColumnIndexOrThrow("smallUrl")) + "?v=1/2");
        photos.close();
        start(ImageDownloaderService.class, photoRow);
        // An address that does not parse is left as it is.
        db.updatePhotoLargeUrl(photoRow, large.replace("://", "//"));
        start(EntryLargePhotoDownloaderService.class, photoRow);
        // The unparsable address stays exactly as it was stored.
        assertEquals(large.replace("://", "//"), photoColumn(db, "largeUrl"));
        // A valid address with a slash query must now be replaced by the local photo_<server
        // id>.jpg name.
        db.updatePhotoLargeUrl(photoRow, large + "?v=1/2");
        start(EntryLargePhotoDownloaderService.class, photoRow);

        covers = db.fetchJournalCoverByRemoteId(coverId);
        // All three downloads must end in file names built from the server ids, and the cover file
        // must exist on disk.
        assertEquals("jc_cover_" + coverId + ".jpg", covers.getString(covers.getColumnIndexOrThrow("normalUrl")));
        covers.close();
        long photoId = Screens.server().list("old-services@example.com", "photo").get(0).get("id").getAsLong();
        assertEquals("photo_" + photoId + ".jpg", photoColumn(db, "largeUrl"));
        assertEquals("thumb_photo_" + photoId + ".jpg", photoColumn(db, "smallUrl"));
        assertTrue(new File(Utils.getImagePath(app), "jc_cover_" + coverId + ".jpg").exists());
    }
}
