/*
 * Exposes the history_order SQLite table through Android's ContentProvider interface. Each call
 * opens the database from the static DatabaseHelper and maps the URI to code 1 (whole table) or 2
 * (one row by numeric id). It then runs the matching SQLiteDatabase call. onCreate must run first,
 * because every method reads dbHelper. Only insert posts a change notification, on the new row's
 * URI.
 */
package com.sysato.comic.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sysato.comic.broadcast.UriQueryBuilder;
import com.sysato.comic.exception.ProviderException;

public class HistoryOrderProvider extends ContentProvider {
    /**
     * Static and replaced on every onCreate, so the last provider instance created in the process
     * sets the helper that all instances use.
     */
    private static DatabaseHelper dbHelper;

    public static final Uri CONTENT_URI = Uri
        .parse("content://com.mangadaily.comic.history_order/history_order");
    /**
     * Code 1 for .../history_order and 2 for .../history_order/<number>, e.g. .../history_order/4;
     * the path segment reuses the TABLE constant.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(
        UriMatcher.NO_MATCH);
    private static final String TABLE = "history_order";
    static {
        URI_MATCHER.addURI("com.mangadaily.comic.history_order", TABLE,
            1);
        URI_MATCHER.addURI("com.mangadaily.comic.history_order",
            TABLE + "/#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = -1;
        SQLiteDatabase database;
        try {
            // An open failure returns -1 before the URI is checked.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return result;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                result = database.delete(
                    TABLE,
                    selection,
                    selectionArgs);
                break;
            case 2:
                // Row URIs get their WHERE clause from UriQueryBuilder.buildIdSelection, using the
                // URI and the caller's selection.
                result = database.delete(TABLE,
                    UriQueryBuilder.buildIdSelection(uri, selection),
                    selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String str;
        // Returns the directory MIME type for code 1 and the single-item type for code 2.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                str = "vnd.android.cursor.dir/vnd.sysato.comic.orders";
                break;
            case 2:
                str = "vnd.android.cursor.item/vnd.sysato.comic.orders";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return str;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase database;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return result;
        }
        // Row URIs are not accepted and throw ProviderException. Since _id is INTEGER PRIMARY KEY,
        // the id from insert is the row's _id, so 9 yields .../history_order/9.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                long id = database.insert(TABLE, null,
                    values);
                result = ContentUris.withAppendedId(
                    CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(
                    result, null);
                break;
            default:
                throw new ProviderException(
                    "Failed to insert row into " + uri);
        }

        return result;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase database;
        try {
            // Null is returned instead of a Cursor when the database cannot be opened for reading.
            database = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return cursor;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                cursor = database.query(
                    TABLE,
                    projection,
                    selection, selectionArgs, null, null,
                    sortOrder);
                break;
            case 2:
                cursor = database.query(TABLE, projection,
                    UriQueryBuilder.buildIdSelection(uri, selection),
                    selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Returns -1 when opening fails, otherwise the count of changed rows from
        // SQLiteDatabase.update.
        int result = -1;
        SQLiteDatabase database;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return result;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                result = database.update(
                    TABLE,
                    values,
                    selection, selectionArgs);
                break;
            case 2:
                result = database.update(
                    TABLE,
                    values,
                    UriQueryBuilder.buildIdSelection(uri, selection),
                    selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return result;
    }

    /**
     * Creates history_order.db at version 1, building the table on first creation.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "history_order.db", null,
                1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns: the _id key, orderid, name and timestamp as TEXT, status as INTEGER, and
            // sign and obj as BLOB.
            String createSql = "CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY,orderid TEXT,name TEXT,status INTEGER,timestamp TEXT,sign BLOB,obj BLOB);";
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
    }
}
