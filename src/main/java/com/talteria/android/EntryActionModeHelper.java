/*
 * The helper is registered both as the list's long-click listener and as the action mode's
 * callback. A long press records the position, checks that row and starts a support action mode
 * through the host's requireActivity(). The framework then calls onCreateActionMode and
 * onPrepareActionMode, which reads the selected row's cursor. A chosen item goes to
 * host.performAction with the saved position. Every way the mode ends runs onDestroyActionMode,
 * which clears the check.
 */
package com.talteria.android;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * Shows a contextual action bar for one long-pressed entry and forwards menu choices to the
 * entry list. The "New Entry" row at position 0 gets no action bar.
 */
public class EntryActionModeHelper implements ActionMode.Callback, AdapterView.OnItemLongClickListener {

    /**
     * Non-null only while a mode is shown; onDestroyActionMode resets it.
     */
    ActionMode activeMode;
    ListView modeView;
    int mSelectedPosition;
    EntryListActivity host;

    EntryActionModeHelper(EntryListActivity host, ListView listView) {
        this.host = host;
        modeView = listView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves this long press unconsumed.
        if (i == 0) {
            return false;
        }
        if (activeMode != null) {
            // Finishing first runs onDestroyActionMode, which clears all checks. The new row is
            // checked below only after that, so its check survives.
            activeMode.finish();
            activeMode = null;
        }
        mSelectedPosition = i;
        modeView.setItemChecked(i, true);
        activeMode = ((AppCompatActivity) host.requireActivity()).startSupportActionMode(this);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.entry_context_menu, menu);
        actionMode.setTitle(R.string.entry_options);
        return true;
    }

    /** A locked entry offers Unlock in place of Edit. */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Assumes each adapter item is a Cursor moved to that row; a missing "locked" column
        // counts as unlocked.
        Cursor row = (Cursor) modeView.getItemAtPosition(mSelectedPosition);
        int lockedIndex = row.getColumnIndex("locked");
        boolean locked = lockedIndex >= 0 && row.getInt(lockedIndex) > 0;
        menu.findItem(R.id.entry_edit).setVisible(!locked);
        menu.findItem(R.id.entry_unlock).setVisible(locked);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean r = host.performAction(menuItem.getItemId(), mSelectedPosition);
        // The mode is finished whether or not the host handled the item; the host's result is
        // still returned.
        actionMode.finish();
        return r;
    }

    public void clearCAB() {
        if (activeMode != null) {
            activeMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        activeMode = null;
        modeView.clearChoices();
        // Relayout redraws the rows so the checked highlight disappears.
        modeView.requestLayout();
    }
}
