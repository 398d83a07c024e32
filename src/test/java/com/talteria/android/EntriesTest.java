/*
 * Exercises the entries screen of one journal and the entry editor. This covers listing, writing,
 * searching, locking, and attaching or removing photos, in both the phone layout and the
 * large-land layout, where the editor sits beside the list. Every test starts from setUp with a
 * logged-in app, emptied tables and a single "Travels" journal. Screens that the code starts are
 * opened by replaying their intents through next(), and results are handed back with answer().
 * Background work is awaited with waitFor, which alternates short sleeps with idling the main
 * looper. The package-visible helpers are shared with EntryExtrasTest.
 */
package com.talteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * Rewritten by setUp before each test.
     */
    private TalteriaApplication app;
    private TalteriaDbAdapter db;
    private long journalId;

    @Before
    public void setUp() {
        app = Screens.loggedIn();
        db = TalteriaDbAdapter.getInstance(app).open();
        // Clearing the tables gives every test a known row set, so list positions and counts below
        // depend only on what the test itself creates.
        db.emptyTables();
        journalId = db.createJournal("Travels");
    }

    static void idle() {
        // Runs the tasks queued on Robolectric's main looper so that posted UI updates and
        // callbacks land before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work that a screen started has reported back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, which is about five seconds. The sleep lets
        // background threads make progress, and the idle delivers whatever they posted; if the
        // condition is still false afterwards, the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen of the next intent that {@code from} started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // The idle first lets a start that was posted to the looper be recorded before it is read.
        // The read consumes the intent, so a second call sees the following one.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The target screen is built from the very intent the code started and taken through the
        // full setup lifecycle, so it reads the same extras it would in the app.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    private EntriesActivity openJournal() {
        Intent i = new Intent(app, EntriesActivity.class).putExtra("journalId", journalId);
        // The journal id extra is the only input; the idle afterwards lets the list fill before
        // tests inspect its children.
        EntriesActivity a = Robolectric.buildActivity(EntriesActivity.class, i).setup().get();
        idle();
        return a;
    }

    /**
     * Package-visible so other test classes can reach the editor fragment.
     */
    static EntryEdit editorOf(FragmentActivity a) {
        return editor(a);
    }

    private static EntryEdit editor(FragmentActivity a) {
        // On a phone the editor lives in PadActivity; in large-land it sits inside EntriesActivity
        // itself, as the tests below rely on. The cast fails if another fragment type holds that
        // slot.
        return (EntryEdit) a.getSupportFragmentManager().findFragmentById(R.id.details_frag);
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    static View row(ListView list, String title) {
        // Only attached child views are searched, not the adapter, so a row scrolled out of view
        // is reported as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private String photoFile(String name) {
        // Writes a 40 by 30 bitmap under the given name through Utils.saveImage and hands back the
        // name for use in photo rows.
        Utils.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), name, app);
        return name;
    }

    @Test
    public void browseShowsCoversNewestFirst() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain <b>all</b> day</p>", 0, journalId);
        long rome = db.createEntry("Rome", "<p>Sun</p>", 0, journalId);
        // 1000000000000 ms is the instant the list must show as "September 9, 2001"; Rome keeps
        // its creation time of now, so it sorts first under the "created" order.
        db.updateEntryCreatedAt(paris, 1000000000000L, journalId);
        db.createPhoto(rome, 0, photoFile("rome.jpg"), "rome.jpg", 1, journalId);
        app.setEntryOrderForJournal(journalId, "created");

        EntriesActivity a = openJournal();

        assertEquals("Travels", a.getTitle().toString());
        ListView list = list(a);
        // Position 0 is the new-entry button row, so the entries start at position 1.
        assertNotNull(list.getChildAt(0).findViewById(R.id.new_entry_button));
        View rome1 = list.getChildAt(1);
        assertEquals("Rome", Screens.texts(rome1).get(0));
        assertNotNull(rome1.findViewById(R.id.entry_photo));
        // The Paris row must show its title, its date, and the body with its HTML tags removed.
        assertEquals(java.util.Arrays.asList("Paris", "September 9, 2001", "Rain all day"),
                Screens.texts(list.getChildAt(2)));
    }

    @Test
    public void browseDropsARecycledCoverForAnEntryWhosePhotoIsRemote() throws Exception {
        // Each Day i is created i days before the base time, so Day 0 is newest at position 1 and
        // Day 7 is last at position 8. Days 0 to 3 get a saved local image, while days 4 to 7 get
        // an http address instead.
        for (int i = 0; i < 8; i++) {
            long entry = db.createEntry("Day " + i, "<p>Walk</p>", 0, journalId);
            db.updateEntryCreatedAt(entry, 1000000000000L - i * 86400000L, journalId);
            db.createPhoto(entry, 0, "", i < 4 ? photoFile("day" + i + ".jpg") : "http://elsewhere.example/day" + i + ".jpg", 1, journalId);
        }
        app.setEntryOrderForJournal(journalId, "created");
        EntriesActivity a = openJournal();
        ListView list = list(a);
        // Waiting for Day 0's cover proves local covers load before the list is scrolled.
        waitFor(() -> ((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.entry_photo)).getDrawable() != null);

        // Scrolls in 100 px steps, at most 20 times, until position 8 is visible. Rows that showed
        // local covers are recycled for the later days.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < 8; i++) {
            list.scrollListBy(100);
            idle();
        }
        View day7 = row(list, "Day 7");
        // Day 7's photo is remote, so the recycled view must not keep the earlier image.
        assertEquals(null, ((android.widget.ImageView) day7.findViewById(R.id.entry_photo)).getDrawable());
    }

    @Test
    public void phoneWritesANewEntryAndEditsIt() throws Exception {
        EntriesActivity a = openJournal();
        // The new-entry button in row 0 starts the editor screen on a phone.
        list(a).getChildAt(0).findViewById(R.id.new_entry_button).performClick();
        PadActivity pad = next(a, PadActivity.class);
        editor(pad).getTitle().setText("Lisbon");
        // The body is given a font tag so the stored form can be checked after saving.
        editor(pad).getBody().setHtml("<font color=\"#ff0000\">Trams</font>");
        shadowOf(pad).clickMenuItem(R.id.save_entry);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Saving must both show the toast and enqueue WorkManager work tagged "sync".
        assertTrue(!androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("sync").get().isEmpty());

        // A fresh entries screen is built so the saved entry appears in its list.
        a = openJournal();
        ListView list = list(a);
        View lisbon = row(list, "Lisbon");
        list.performItemClick(lisbon, list.indexOfChild(lisbon), list.getItemIdAtPosition(list.indexOfChild(lisbon)));
        PadActivity reopened = next(a, PadActivity.class);
        EntryEdit entry = editor(reopened);
        // The reopened editor loads the entry in the background, so edits wait until the title has
        // arrived.
        waitFor(() -> entry.getTitleText().equals("Lisbon"));
        entry.getTitle().setText("Lisbon trams");
        shadowOf(reopened).clickMenuItem(R.id.save_entry);

        Cursor c = db.fetchEntry(entry.mRowId);
        assertEquals("Lisbon trams", c.getString(c.getColumnIndexOrThrow("title")));
        // The font tag is stored as a span with an inline color style.
        assertEquals("<span style=\"color:#ff0000\">Trams</span>", c.getString(c.getColumnIndexOrThrow("editBody")));
        c.close();
    }

    @Test
    public void phoneStartsANewEntryFromAReceivedOne() throws Exception {
        // The entry is inserted as if received from the server, with remote id 77 and is_received
        // set.
        long received = db.insertOrUpdateRemoteEntryFromJson(new org.json.JSONObject().put("id", 77)
                .put("title", "From Ann").put("richtext_body", "<p>Hi</p>").put("locked", false)
                .put("is_encrypted", false).put("modified", 1).put("created", 1).put("opened", 1)
                .put("password_hash", "").put("password_hint", "").put("append_index", 0).put("shared", false)
                .put("is_public", false).put("is_read_only", false).put("is_submitted", false)
                .put("is_received", true), 0, journalId);
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", received).putExtra("journalId", journalId)).setup().get();
        EntryEdit entry = editor(pad);
        // The remote id shows up only once the editor has finished loading the entry.
        waitFor(() -> entry.mRemoteId == 77);
        // Moving focus away from the title and back makes the received entry raise a dialog, and
        // its positive button is pressed. Resetting the shadow afterwards clears the latest
        // dialog, so the later null check sees only dialogs raised after it.
        entry.getTitle().clearFocus();
        entry.getTitle().requestFocus();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();

        // After starting a new entry from the menu, the same focus change must raise no dialog.
        shadowOf(pad).clickMenuItem(R.id.new_entry);
        entry.getTitle().clearFocus();
        entry.getTitle().requestFocus();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        org.robolectric.shadows.ShadowWebView body = shadowOf(entry.getBody());
        // The shadow WebView never loads a page, so the page-finished callback is fired by hand to
        // let the editor treat its body as ready before inserting an image.
        body.getWebViewClient().onPageFinished(entry.getBody(), body.getLastLoadedUrl());
        pad.findViewById(R.id.insert_image_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // A gallery pick answered with a file URI of a freshly saved image.
        answer(pad, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Utils.getImagePath(app), photoFile("new.jpg")))));

        Cursor photos = db.fetchAllPhotosPendingUpload();
        photos.moveToFirst();
        // The pending photo must point at the new entry's local row and still carry 0 as its entry
        // id.
        assertEquals((long) entry.mRowId, photos.getLong(photos.getColumnIndexOrThrow("localEntryId")));
        assertEquals(0, photos.getLong(photos.getColumnIndexOrThrow("entryId")));
        photos.close();
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenOpensEntriesBesideTheListAndSearches() throws Exception {
        db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        EntriesActivity a = openJournal();
        editor(a).getTitle().setText("Rome");
        ListView list = list(a);
        View paris = row(list, "Paris");
        list.performItemClick(paris, list.indexOfChild(paris), list.getItemIdAtPosition(list.indexOfChild(paris)));
        idle();
        waitFor(() -> editor(a).getTitleText().equals("Paris"));
        // Three items means the leading new-entry row plus Paris and the entry typed as "Rome".
        // This shows that switching to Paris kept the typed entry.
        assertEquals(3, list.getAdapter().getCount());

        android.view.MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("rom", true);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rome", Screens.texts(list.getChildAt(1)).get(0));
    }

    /** Answers the latest request that {@code a} started for a result. */
    static void answer(Activity a, int resultCode, Intent data) {
        idle();
        // This consumes the latest start-for-result, so each call answers a different request. The
        // idles before and after let the request be recorded and the result handler run.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, resultCode, data);
        idle();
    }

    /** A camera app and mounted storage; FileProvider's cached roots belong to an earlier test's files. */
    static void registerCamera(android.content.Context app) throws Exception {
        // FileProvider keeps its resolved roots in a private static map; clearing it by reflection
        // makes the next lookup use this test's paths.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent resolves, and marks
        // external storage as mounted.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** Plays the camera app: writes a photo where the request's EXTRA_OUTPUT points. */
    private void takePhoto(Activity a) throws Exception {
        idle();
        // The request is peeked, not consumed, so that answer() can take it afterwards.
        Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
        Uri out = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output must be a content URI, which is how FileProvider hands out the file.
        assertEquals("content", out.getScheme());
        try (java.io.OutputStream os = app.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The photo has already been written to the output URI, so the result carries no data.
        answer(a, Activity.RESULT_OK, null);
    }

    @Test
    public void phoneChangesTheEntryDateWhenPro() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();
        idle();
        View date = pad.findViewById(R.id.edit_entry_created);

        // Without pro the date click starts a screen whose source extra is "change_entry_date"
        // instead of opening a picker.
        date.performClick();
        assertEquals("change_entry_date", shadowOf(pad).getNextStartedActivity().getStringExtra("source"));

        app.setUserPro(true);
        date.performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2020, 0, 15) is January 15, 2020; only the year
        // and day of month are checked.
        picker.getDatePicker().updateDate(2020, 0, 15);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();

        Cursor c = db.fetchEntry(paris);
        java.util.Calendar created = java.util.Calendar.getInstance();
        created.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("created")));
        c.close();
        assertEquals(2020, created.get(java.util.Calendar.YEAR));
        assertEquals(15, created.get(java.util.Calendar.DAY_OF_MONTH));
    }

    @Test
    public void phoneInsertsPhotosIntoTheBodyFromGalleryAndCamera() throws Exception {
        registerCamera(app);
        // An entry id of -1 opens a new, unsaved entry.
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", -1L).putExtra("journalId", journalId)).setup().get();
        EntryEdit entry = editor(pad);
        org.robolectric.shadows.ShadowWebView body = shadowOf(entry.getBody());
        body.getWebViewClient().onPageFinished(entry.getBody(), body.getLastLoadedUrl());

        pad.findViewById(R.id.insert_image_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        File picked = new File(Utils.getImagePath(app), photoFile("picked.jpg"));
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(picked.getPath());
        // An EXIF orientation of 6 calls for a quarter turn, so the inserted copy of the 40 by 30
        // image must decode as 30 wide and 40 high.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        answer(pad, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The inserted copy is written to the image directory under a "talteria_" name.
        assertTrue(body.getLastEvaluatedJavascript().startsWith("javascript:RE.insertImage('" + Utils.getImagePath(app) + "/talteria_"));
        // The path is the text between the first pair of single quotes in the JavaScript call.
        String saved = body.getLastEvaluatedJavascript().split("'")[1];
        android.graphics.BitmapFactory.Options turned = new android.graphics.BitmapFactory.Options();
        turned.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(saved, turned);
        assertEquals(30, turned.outWidth);
        assertEquals(40, turned.outHeight);

        pad.findViewById(R.id.insert_image_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_src_btn).performClick();
        takePhoto(pad);
        // The camera result is inserted from a new file whose name starts with "JPEG_".
        assertTrue(body.getLastEvaluatedJavascript().startsWith("javascript:RE.insertImage('" + Utils.getImagePath(app) + "/JPEG_"));

        Cursor photos = db.fetchAllPhotosPendingUpload();
        // Both the gallery photo and the camera photo wait for upload, and the last one belongs to
        // this entry.
        assertEquals(2, photos.getCount());
        photos.moveToLast();
        assertEquals((long) entry.mRowId, photos.getLong(photos.getColumnIndexOrThrow("localEntryId")));
        photos.close();
    }

    @Test
    public void phoneViewsAnAttachedPhotoAndRemovesIt() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        long photo = db.createPhoto(paris, 0, photoFile("eiffel.jpg"), "eiffel.jpg", 1, journalId);
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();
        // The strip fills in the background, so the test waits for its single photo.
        waitFor(() -> editor(pad).mGallery.numPhotos() == 1);

        ((android.view.ViewGroup) editor(pad).mGallery.getChildAt(0)).getChildAt(0).performClick();
        // Tapping the thumbnail starts the photo viewer for a result; the viewer is built from
        // that intent and its result is fed back to the editor.
        Intent view = shadowOf(pad).peekNextStartedActivityForResult().intent;
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.remove_photo);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(pad, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        // After removal, neither the strip nor the database holds a photo for the entry.
        assertEquals(0, editor(pad).mGallery.numPhotos());
        Cursor photos = db.fetchAllPhotosForEntry(paris);
        assertEquals(0, photos.getCount());
        photos.close();
    }

    @Test
    public void phoneLeavesForTheJournalListAloneWhenASyncFindsTheJournalDeleted() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();
        idle();
        // The journal is deleted under the open editor, and then a finished sync is reported to
        // it.
        db.deleteJournal(journalId);

        pad.onTaskComplete(true);

        assertTrue(pad.isFinishing());
        assertEquals(JournalListActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
        // Exactly one screen is started: the journal list, and the editor finishes.
        assertEquals(null, shadowOf(pad).getNextStartedActivity());
    }

    @Test
    public void phoneDeletesAnEntryFromTheActionBarAndSearches() throws Exception {
        db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        db.createEntry("Rome", "<p>Sun</p>", 0, journalId);
        EntriesActivity a = openJournal();
        ListView list = list(a);

        // The list's long-click listener is the action-mode helper, whose active mode supplies the
        // delete item.
        EntryActionModeHelper cab = (EntryActionModeHelper) list.getOnItemLongClickListener();
        row(list, "Rome").performLongClick();
        cab.onActionItemClicked(cab.activeMode, cab.activeMode.getMenu().findItem(R.id.entry_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new-entry row plus Paris remain after Rome is deleted.
        assertEquals(2, list.getAdapter().getCount());

        android.view.MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("rai", true);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paris", Screens.texts(list.getChildAt(1)).get(0));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenLocksTheNewEntryShown() throws Exception {
        EntriesActivity a = openJournal();
        editor(a).getTitle().setText("Secret");

        shadowOf(a).clickMenuItem(R.id.lock_entry);
        // The lock screen receives the id of the entry being typed, so that entry has been saved
        // before locking.
        EntryLock lock = next(a, EntryLock.class);
        long id = lock.getIntent().getLongExtra("entryId", -1);
        ((android.widget.EditText) lock.findViewById(R.id.lock_password)).setText("pass1");
        ((android.widget.EditText) lock.findViewById(R.id.confirm_lock_password)).setText("pass1");
        lock.findViewById(R.id.lock_button).performClick();
        // The lock finishes in the background; its result is then handed back to the entries
        // screen by hand.
        waitFor(lock::isFinishing);
        shadowOf(a).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        idle();

        Cursor c = db.fetchEntry(id);
        assertEquals("Secret", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("locked")));
        String hash = c.getString(c.getColumnIndexOrThrow("password"));
        // The stored password is a bcrypt hash with the $2a$ prefix and cost 10, and it must
        // verify against "pass1".
        assertTrue(hash, hash.startsWith("$2a$10$") && org.mindrot.jbcrypt.BCrypt.checkpw("pass1", hash));
        c.close();
        // Once locked, the editor beside the list is cleared.
        assertEquals("", editor(a).getTitleText());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenAttachesPhotosToTheStripOfANewEntry() throws Exception {
        registerCamera(app);
        EntriesActivity a = openJournal();

        // On the large screen, photos are added from the menu: first from the gallery, then from
        // the camera.
        shadowOf(a).clickMenuItem(R.id.insert_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        File picked = new File(Utils.getImagePath(app), photoFile("picked.jpg"));
        answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        shadowOf(a).clickMenuItem(R.id.insert_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_src_btn).performClick();
        takePhoto(a);

        EntryEdit entry = editor(a);
        // Attaching a photo must save the blank entry so the photos have a row to belong to.
        assertTrue(entry.mRowId > 0);
        assertEquals(2, entry.mGallery.numPhotos());
        Cursor photos = db.fetchAllPhotosForEntry(entry.mRowId);
        assertEquals(2, photos.getCount());
        photos.close();
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenRemovesAPhotoFromTheStrip() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        db.createPhoto(paris, 0, photoFile("eiffel.jpg"), "eiffel.jpg", 1, journalId);
        EntriesActivity a = openJournal();
        ListView list = list(a);
        // Opens Paris directly with position 1 and its row id.
        list.performItemClick(row(list, "Paris"), 1, paris);
        waitFor(() -> editor(a).mGallery.numPhotos() == 1);

        ((android.view.ViewGroup) editor(a).mGallery.getChildAt(0)).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, editor(a).mGallery.numPhotos());
        // Removing the photo also deletes its file from the image directory.
        assertEquals(new File(Utils.getImagePath(app), "eiffel.jpg").exists(), false);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenHandsCancelledResultsToTheEditor() throws Exception {
        EntriesActivity a = openJournal();
        editor(a).getTitle().setText("Lisbon");
        a.findViewById(R.id.insert_image_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // A cancelled gallery pick is answered first; the share result that follows must still
        // reach its handler and show the shared toast.
        answer(a, Activity.RESULT_CANCELED, null);

        shadowOf(a).clickMenuItem(R.id.share_entry);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_email_button).performClick();
        answer(a, Activity.RESULT_OK, null);

        assertEquals(a.getString(R.string.entry_shared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onboardingCameraCoverGoesThroughTheFileProvider() throws Exception {
        registerCamera(app);
        // The cover photo here is taken with the camera after the user is made pro.
        app.setUserPro(true);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();

        onboarding.findViewById(R.id.add_photo_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_src_btn).performClick();
        takePhoto(onboarding);

        // No toast is expected; takePhoto has already checked that the output URI is a content
        // URI.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
