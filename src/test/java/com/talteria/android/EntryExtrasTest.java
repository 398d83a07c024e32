package com.talteria.android;

import static com.talteria.android.EntriesTest.idle;
import static com.talteria.android.EntriesTest.next;
import static com.talteria.android.EntriesTest.row;
import static com.talteria.android.EntriesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Tags, locks and sharing of an entry. */
@RunWith(RobolectricTestRunner.class)
public class EntryExtrasTest {

    private TalteriaApplication app;
    private TalteriaDbAdapter db;
    private long journalId;

    @Before
    public void setUp() {
        app = Screens.loggedIn();
        db = TalteriaDbAdapter.getInstance(app).open();
        db.emptyTables();
        journalId = db.createJournal("Travels");
    }

    private PadActivity pad(long entryId) {
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)
                .putExtra("entryId", entryId).putExtra("journalId", journalId)).setup().get();
        idle();
        return pad;
    }

    private List<String> entryTags(long entryId) {
        List<String> names = new ArrayList<>();
        Cursor c = db.fetchTagsForEntry(entryId);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    @Test
    public void proUserTagsAnEntry() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        long rome = db.createEntry("Rome", "<p>Sun</p>", 0, journalId);
        long food = db.findOrAddTagByName("food");
        db.addTagToEntry(food, journalId, rome, 0);
        PadActivity pad = pad(paris);

        shadowOf(pad).clickMenuItem(R.id.entry_tags);
        assertEquals("tags", shadowOf(pad).getNextStartedActivity().getStringExtra("source"));

        app.setUserPro(true);
        shadowOf(pad).clickMenuItem(R.id.entry_tags);
        EntryTagsActivity tags = next(pad, EntryTagsActivity.class);
        EditText newTag = tags.findViewById(R.id.new_tag);
        newTag.setText("beach");
        tags.findViewById(R.id.new_tag_pill).performClick();
        newTag.setText("fo");
        ((ViewGroup) tags.findViewById(R.id.matching_tags_layout)).getChildAt(0).performClick();
        assertEquals(List.of("beach", "food"), entryTags(paris));

        ViewGroup onEntry = tags.findViewById(R.id.entry_tags_layout);
        for (int i = 0; i < onEntry.getChildCount(); i++) {
            if (((TextView) onEntry.getChildAt(i).findViewById(R.id.tag_name)).getText().toString().equals("beach")) {
                onEntry.getChildAt(i).findViewById(R.id.tag_remove).performClick();
            }
        }
        assertEquals(List.of("food"), entryTags(paris));
    }

    @Test
    public void tagsOfABlankNewEntryGoToASavedEntry() throws Exception {
        app.setUserPro(true);
        PadActivity pad = pad(-1L);

        shadowOf(pad).clickMenuItem(R.id.entry_tags);

        long entryId = shadowOf(pad).getNextStartedActivity().getLongExtra("entryId", -1);
        assertTrue(entryId > 0);
        assertEquals((long) EntriesTest.editorOf(pad).mRowId, entryId);
    }

    @Test
    public void phoneUnlocksAnEntryAndRefusesAWrongPassword() throws Exception {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        db.lockEntry(paris, journalId, BCrypt.hashpw("pass1", BCrypt.gensalt(4)), "the usual", false);
        EntriesActivity a = Robolectric.buildActivity(EntriesActivity.class,
                new Intent(app, EntriesActivity.class).putExtra("journalId", journalId)).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        View locked = row(list, "Paris");
        list.performItemClick(locked, list.indexOfChild(locked), paris);
        EntryUnlock unlock = next(a, EntryUnlock.class);
        EditText password = unlock.findViewById(R.id.unlock_entry_pw);

        password.setText("wrong");
        unlock.findViewById(R.id.unlock_entry_button).performClick();
        waitFor(() -> unlock.getString(R.string.password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        password.setText("pass1");
        unlock.findViewById(R.id.unlock_entry_button).performClick();
        waitFor(unlock::isFinishing);
        shadowOf(a).receiveResult(unlock.getIntent(), shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());

        assertEquals(paris, next(a, PadActivity.class).getIntent().getLongExtra("entryId", -1));
        Cursor c = db.fetchEntry(paris);
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("locked")));
        c.close();
    }

    @Test
    public void shareSuggestsContactsOnceAllowed() {
        long paris = db.createEntry("Paris", "<p>Rain</p>", 0, journalId);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);

        EntryShare share = Robolectric.buildActivity(EntryShare.class, new Intent(app, EntryShare.class)
                .putExtra("referrer", "PadActivity").putExtra("entryId", paris).putExtra("journalId", journalId)).setup().get();

        assertEquals(0, ((android.widget.MultiAutoCompleteTextView) share.findViewById(R.id.entry_share_recipients)).getAdapter().getCount());
    }
}
