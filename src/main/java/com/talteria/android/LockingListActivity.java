package com.talteria.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Locking base with ListActivity's list handling: the layout holds a ListView with id
 * {@code @android:id/list}, whose row clicks go to onListItemClick.
 */
public class LockingListActivity extends LockingActivity {

    private ListView mList;
    private ListAdapter mAdapter;

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = (ListView) findViewById(android.R.id.list);
        if (mList == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            mList.setEmptyView(emptyView);
        }
        mList.setOnItemClickListener(mOnClickListener);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    /**
     * Called when a row of the list is clicked; subclasses override it.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mList.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }
}
