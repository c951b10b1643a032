package com.gardemex.storage;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Authority, URIs and columns of GardeMexProvider.
 */
public final class GardeMexContract {

    public static final String AUTHORITY = "com.gardemex.gardemex.storage";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private GardeMexContract() {
    }

    /**
     * Inbox notifications. creation_date is text in the form "yyyy-MM-dd HH:mm:ss".
     */
    public static final class Notification implements BaseColumns {
        public static final String TABLE_NAME = "notification";

        public static final String ALERT = "alert";
        public static final String CONTENT = "content";
        public static final String CREATION_DATE = "creation_date";

        public static final String PATH = "notifications";
        public static final String PATH_GROUPED_BY_CREATION_DATE = "grouped_by_creation_date";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

        /**
         * One row (_id, creation_date) per day; _id is the first notification of that day.
         */
        public static final Uri CONTENT_GROUPED_BY_CREATION_DATE_URI =
                CONTENT_URI.buildUpon().appendPath(PATH_GROUPED_BY_CREATION_DATE).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.gardemex.notification";

        private Notification() {
        }
    }
}
