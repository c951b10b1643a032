/*
 * Shows notifications in an expandable list that is grouped by calendar day of creation. The
 * loader with id GROUP_LOADER_ID queries one row per day, newest first. Any other loader id is
 * treated as a child loader for one day, and the adapter maps that id to a group position. A
 * content observer, registered only between onResume and onPause, restarts the group query
 * whenever notification data changes. Group clicks are consumed, so every group stays expanded.
 */
package com.gardemex.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.gardemex.common.adapters.NotificationCursorAdapter;
import com.gardemex.gardemex.R;
import com.gardemex.storage.GardeMexContract;

/**
 * @class InboxActivity
 * @brief Encapsulates mechanism of Notification Inbox
 */
public class InboxActivity extends BaseActivity
                           implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnGroupClickListener {

    /**
     * onCreateLoader and the callbacks treat any other id as a child loader, so child loader ids
     * must never be -1.
     */
    private static final int GROUP_LOADER_ID = -1;
    private NotificationCursorAdapter adapter;
    private ExpandableListView listView;
    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange is
     * delivered there.
     */
    private ContentObserver notificationChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getApplicationContext() == null) {
                return;
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restarting drops the old group cursor and queries again, so new or
                        // removed days show up.
                        getLoaderManager().restartLoader(GROUP_LOADER_ID, null, InboxActivity.this);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        listView = (ExpandableListView) findViewById(R.id.notifications);
        // The adapter starts with no group cursor; onLoadFinished supplies it once the group query
        // returns.
        adapter = new NotificationCursorAdapter(null, this, getLoaderManager(), this);

        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);

        Loader<Cursor> loader = getLoaderManager().getLoader(GROUP_LOADER_ID);

        // A loader that already exists and has not been reset is restarted to force a fresh query;
        // otherwise initLoader creates one.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(GROUP_LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(GROUP_LOADER_ID, null, this);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // Passing true also reports changes on URIs below CONTENT_URI; changes made while the
        // activity is paused do not reach this observer.
        getContentResolver().registerContentObserver(GardeMexContract.Notification.CONTENT_URI, true,
                notificationChangesObserver);
    }

    @Override
    public void onPause() {

        super.onPause();
        getContentResolver().unregisterContentObserver(notificationChangesObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader;

        if (id == GROUP_LOADER_ID) {

            // One row per day from the grouped URI, sorted by date(creation_date) with the newest
            // day first.
            cursorLoader = new CursorLoader(
                    this,
                    GardeMexContract.Notification.CONTENT_GROUPED_BY_CREATION_DATE_URI,
                    NotificationCursorAdapter.GROUPS_QUERY.GROUPS_PROJECTION,
                    null,
                    null,
                    "date(creation_date) DESC");

        } else {

            // A child loader reads its day from args under CREATION_DATE_KEY.
            String creationDate = null;
            if (args != null) {
                creationDate = args.getString(NotificationCursorAdapter.GROUPS_QUERY.CREATION_DATE_KEY);
            }

            // date() strips the time of day, so the query matches every notification from that
            // day, sorted newest first.
            cursorLoader = new CursorLoader(
                    this,
                    GardeMexContract.Notification.CONTENT_URI,
                    NotificationCursorAdapter.NOTIFICATIONS_QUERY.PROJECTION,
                    "date(creation_date) = date(?)",
                    new String[] { creationDate },
                    "creation_date DESC");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int loaderId = loader.getId();

        if (loaderId == GROUP_LOADER_ID) {
            adapter.setGroupCursor(data);
            // With three days returned, groups 0, 1 and 2 are expanded, so the list opens fully
            // expanded.
            int numberOfGroups = data.getCount();
            for (int i = 0; i < numberOfGroups; i++) {
                listView.expandGroup(i);
            }
        } else {
            // A cursor that is already closed is ignored instead of being handed to the adapter.
            if (data.isClosed()) {
                return;
            } else if (adapter != null) {
                // The loader id must have an entry in the adapter's group map, since the result is
                // unboxed to an int.
                int groupPos = adapter.getGroupMap().get(loaderId);

                adapter.setChildrenCursor(groupPos, data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        int loaderId = loader.getId();

        if (loaderId == GROUP_LOADER_ID) {
            // A null group cursor empties the list.
            adapter.setGroupCursor(null);
        } else {
            // Children are not cleared while the activity is finishing, nor once the groups are gone.
            if (adapter != null && !this.isFinishing() && adapter.getCursor() != null) {
                int groupPos = adapter.getGroupMap().get(loaderId);
                adapter.setChildrenCursor(groupPos, null);
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

        // Returning true consumes the click, so ExpandableListView never collapses a group that
        // onLoadFinished expanded.
        return true;
    }
}
