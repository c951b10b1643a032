/*
 * Stores inbox notifications in SQLite behind two content URIs: the plain notification list and a
 * per-day summary of it. Every method first maps the URI to a match code through URI_MATCHER;
 * queries may use either code, while insert and delete accept only the plain list, and update
 * always throws. The table is created on the database's first open through DatabaseHelper. Inserts
 * and deletes that change rows notify Notification.CONTENT_URI, and query registers every cursor
 * it returns on that same URI, so open cursors of both kinds reload after each such change.
 */
package com.gardemex.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.gardemex.storage.GardeMexContract.Notification;

/**
 * Stores inbox notifications in SQLite. Every write notifies Notification.CONTENT_URI, and every
 * cursor watches it, so the inbox reloads when the table changes.
 */
public class GardeMexProvider extends ContentProvider {

    private static final String DATABASE_NAME = "gardemex.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Match codes returned by URI_MATCHER; any other URI gives NO_MATCH, and every method except
     * update then throws IllegalArgumentException.
     */
    private static final int NOTIFICATIONS = 1;
    private static final int NOTIFICATIONS_GROUPED_BY_CREATION_DATE = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(GardeMexContract.AUTHORITY, Notification.PATH, NOTIFICATIONS);
        // UriMatcher compares whole path segments and no wildcard is registered, so a URI with an
        // id appended, such as the one insert returns, matches neither code.
        URI_MATCHER.addURI(GardeMexContract.AUTHORITY,
                Notification.PATH + "/" + Notification.PATH_GROUPED_BY_CREATION_DATE,
                NOTIFICATIONS_GROUPED_BY_CREATION_DATE);
    }

    /**
     * The bare creation_date next to min(_id) is taken from that same first row of the day. The
     * first row's _id stays the day's _id when more arrive, and the inbox uses it as a loader id.
     */
    private static final String[] GROUPED_PROJECTION = {
            "min(" + Notification._ID + ") AS " + Notification._ID,
            Notification.CREATION_DATE
    };

    /**
     * Created in onCreate; the SQLite file is opened only when a query, insert or delete first
     * asks for a database.
     */
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so the _id the
            // grouped query reports for a day can never be taken by a later notification.
            db.execSQL("CREATE TABLE " + Notification.TABLE_NAME + " ("
                    + Notification._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Notification.ALERT + " TEXT, "
                    + Notification.CONTENT + " TEXT, "
                    + Notification.CREATION_DATE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any rise of DATABASE_VERSION drops the table and with it every stored notification;
            // nothing is migrated.
            db.execSQL("DROP TABLE IF EXISTS " + Notification.TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        switch (URI_MATCHER.match(uri)) {
            case NOTIFICATIONS:
                cursor = db.query(Notification.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case NOTIFICATIONS_GROUPED_BY_CREATION_DATE:
                // The caller's projection is ignored here; date() cuts creation_date to its day,
                // so rows with ids 4 and 7 on one day and 9 on the next give two rows, with _id 4
                // and _id 9. Text not in the contract's form gives NULL from date(), and all such
                // rows fall into one group. sortOrder orders the grouped rows.
                cursor = db.query(Notification.TABLE_NAME, GROUPED_PROJECTION, selection, selectionArgs,
                        "date(" + Notification.CREATION_DATE + ")", null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Both kinds of cursor watch the plain list's URI, because that is the only URI insert and
        // delete notify.
        cursor.setNotificationUri(getContext().getContentResolver(), Notification.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case NOTIFICATIONS:
            case NOTIFICATIONS_GROUPED_BY_CREATION_DATE:
                return Notification.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the plain list takes new rows; inserting through the grouped URI throws.
        if (URI_MATCHER.match(uri) != NOTIFICATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        long id = dbHelper.getWritableDatabase().insert(Notification.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be written; the caller then gets
        // null and observers are not notified.
        if (id < 0) {
            return null;
        }

        getContext().getContentResolver().notifyChange(Notification.CONTENT_URI, null);
        return ContentUris.withAppendedId(Notification.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != NOTIFICATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null selection deletes every row. Observers are notified only when the count is above
        // zero, so deleting nothing does not reload the inbox.
        int count = dbHelper.getWritableDatabase().delete(Notification.TABLE_NAME, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Notification.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are only added or deleted; any update call throws, whatever the URI.
        throw new UnsupportedOperationException("Notifications are not updated");
    }
}
