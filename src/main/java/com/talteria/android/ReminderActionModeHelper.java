/*
 * Shows a contextual action bar for a long-pressed reminder row. The long press records the row,
 * starts the action mode and highlights the row. A menu tap passes the item id and row position to
 * the host activity, and ending the mode removes the highlight and clears the list's choices.
 */
package com.talteria.android;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

public class ReminderActionModeHelper implements ActionMode.Callback, AdapterView.OnItemLongClickListener {

    /**
     * Non-null only while an action mode is showing; onDestroyActionMode sets it back to null.
     */
    ActionMode activeMode;
    ListView modeView;
    int mSelectedPosition;
    View mSelectedRow;
    long mLocalId;
    RemindersListActivity host;

    ReminderActionModeHelper(RemindersListActivity host, ListView listView) {
        this.host = host;
        modeView = listView;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the "New Reminder" cell, which is no reminder and has no reminder_wrapper.
        if (position == 0) {
            return false;
        }
        if(activeMode != null) {
            // there is already one in progress, cancel it
            activeMode.finish();
            activeMode = null;
        }
        mSelectedPosition = position;
        mLocalId = id;
        activeMode = this.host.startSupportActionMode(this);
        mSelectedRow = view;
        view.findViewById(R.id.reminder_wrapper).setSelected(true);
        return true;
    }


    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.reminder, menu);
        actionMode.setTitle(R.string.reminder_options);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean handled = host.performAction(menuItem.getItemId(), mSelectedPosition);
        // The mode ends after every menu tap, whether the host handled it or not.
        activeMode.finish();
        return handled;
    }

    public void clearCAB() {
        if (activeMode != null){
            activeMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        activeMode = null;
        modeView.clearChoices();
        modeView.requestLayout();
        // Uses the mSelectedRow stored by the long press that started this mode.
        mSelectedRow.findViewById(R.id.reminder_wrapper).setSelected(false);
    }
}
