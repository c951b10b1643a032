/*
 * Shows notifications in an expandable list grouped by creation date. Each group cursor row has an
 * _id and a creation date and is bound as a day header. Children are not returned directly; they
 * are loaded through the LoaderManager, using the group's _id as the loader id and its creation
 * date as the argument. The caller's loader callbacks receive the child cursor and can use
 * getGroupMap to turn the loader id back into the group position. Group and child dates are both
 * parsed with the input pattern and fall back to the raw string when parsing fails.
 */
package com.gardemex.common.adapters;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.gardemex.gardemex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationCursorAdapter extends CursorTreeAdapter {

    private LayoutInflater inflater;

    /**
     * Header dates show weekday, day, month name and year, formatted in the default locale.
     */
    private SimpleDateFormat headerFormat;
    private SimpleDateFormat inputFormat;
    private SimpleDateFormat notificationFormat;

    private LoaderManager manager;

    private LoaderManager.LoaderCallbacks<Cursor> listener;
    /**
     * Maps a loader id, which is the group's _id, to the group's position; an entry is written
     * each time getChildrenCursor runs for a group.
     */
    protected final SparseIntArray groupMap;

    public NotificationCursorAdapter(Cursor cursor, Context context, LoaderManager loaderManager, LoaderManager.LoaderCallbacks<Cursor> loaderListener) {
        super(cursor, context);

        this.inflater = LayoutInflater.from(context);
        this.headerFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
        this.inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.notificationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        this.manager = loaderManager;
        this.listener = loaderListener;

        this.groupMap = new SparseIntArray();
    }


    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean b) {

        String content = cursor.getString(NOTIFICATIONS_QUERY.CONTENT_INDEX);
        String creationDate = cursor.getString(NOTIFICATIONS_QUERY.CREATION_DATE_INDEX);

        String final_date = null;

        // A creation date that does not match yyyy-MM-dd HH:mm:ss is shown unchanged rather than
        // failing the bind.
        try {
            Date date = inputFormat.parse(creationDate);
            final_date = notificationFormat.format(date);
        } catch (ParseException e) {
            final_date = creationDate;
        }

        TextView bubbleTextView = (TextView) view.findViewById(R.id.bubble_text);
        TextView timeTextView = (TextView) view.findViewById(R.id.notification_time);

        bubbleTextView.setText(content);
        timeTextView.setText(final_date);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean b) {

        String creationDate = cursor.getString(GROUPS_QUERY.CREATION_DATE_INDEX);

        TextView headerTitleView = (TextView) view.findViewById(R.id.notification_header_title);

        String finalDate = null;

        try {
            Date date = inputFormat.parse(creationDate);
            finalDate = headerFormat.format(date);
        } catch (ParseException e) {
            finalDate = creationDate;
        }

        headerTitleView.setText(finalDate);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {

        int groupPosition = cursor.getPosition();
        int groupId;

        groupId = cursor.getInt(GROUPS_QUERY.BASE_ID_INDEX);
        String creationDate = cursor.getString(GROUPS_QUERY.CREATION_DATE_INDEX);

        groupMap.put(groupId, groupPosition);

        Bundle args = new Bundle();
        args.putString(GROUPS_QUERY.CREATION_DATE_KEY, creationDate);

        Loader<Cursor> loader = manager.getLoader(groupId);
        // A loader that exists and is not reset is restarted, so it runs again with the new
        // arguments; otherwise initLoader is used.
        if (loader != null && !loader.isReset()) {
            manager.restartLoader(groupId, args, listener);
        } else {
            manager.initLoader(groupId, args, listener);
        }

        return null;

    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.inbox_notification_item, viewGroup, false);
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.inbox_notification_header, viewGroup, false);
    }

    public SparseIntArray getGroupMap(){
        return this.groupMap;
    }

    /**
     * Column layout of the children query: each _INDEX constant must equal its column's position
     * in PROJECTION.
     */
    public static class NOTIFICATIONS_QUERY {
        public static final String[] PROJECTION = {
                "_id",
                "alert",
                "content",
                "creation_date"
        };

        public static final int BASE_ID_INDEX = 0;
        public static final int ALERT_INDEX = 1;
        public static final int CONTENT_INDEX = 2;
        public static final int CREATION_DATE_INDEX = 3;
    }

    /**
     * CREATION_DATE_KEY names the Bundle argument that getChildrenCursor passes to the loader; the
     * indexes match GROUPS_PROJECTION.
     */
    public static class GROUPS_QUERY {
        public static final String CREATION_DATE_KEY = "CREATION_DATE_KEY";

        public static final String[] GROUPS_PROJECTION = {
                "_id",
                "creation_date"
        };

        public static final int BASE_ID_INDEX = 0;
        public static final int CREATION_DATE_INDEX = 1;
    }
}
