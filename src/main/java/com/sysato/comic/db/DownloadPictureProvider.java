/*
 * Exposes one SQLite table of per-picture download records through Android's ContentProvider
 * interface. onCreate builds the static DatabaseHelper that query, insert, update, delete and the
 * static deleteByEpisodeIndex all read, so it must run before any of them. Each call opens the
 * database and maps the URI to code 1 (whole table) or 2 (one row by numeric id) with URI_MATCHER.
 * It then runs the matching SQLiteDatabase call. Only insert sends a change notification.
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

/**
 * @describe 下载的图片的表的内容提供者
 **/

public class DownloadPictureProvider extends ContentProvider {
    /**
     * Static so that deleteByEpisodeIndex, which has no provider instance, reaches the same
     * database; it stays null until onCreate has run.
     */
    private static DatabaseHelper dbHelper;

    public static final Uri CONTENT_URI = Uri
        .parse("content://com.mangadaily.comic.download_picture/picture");
    /**
     * Maps the table path to 1 and the table path plus a numeric segment, such as .../picture/7,
     * to 2. Anything else yields NO_MATCH, which each switch below rejects in its default branch.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(
        UriMatcher.NO_MATCH);
    private static final String MAIN_TABLE_NAME = "download_picture";
    static {
        URI_MATCHER.addURI("com.mangadaily.comic.download_picture", "picture",
            1);
        URI_MATCHER.addURI("com.mangadaily.comic.download_picture",
            "picture/#", 2);
    }

    /**
     * Deletes every row whose episode_index equals the argument, inside a transaction on the
     * writable database; 3 becomes the clause "episode_index = 3". Locking is on the class, so two
     * calls never overlap, but the instance methods take no such lock.
     */
    public static synchronized void deleteByEpisodeIndex(Context mContext, int episodeIndex) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (null != database) {
            database.beginTransaction();
            database.delete(MAIN_TABLE_NAME, "episode_index = " + episodeIndex, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = -1;
        SQLiteDatabase database;
        try {
            // If the database cannot be opened, -1 is returned at once; the URI is only validated
            // after the database opens.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return result;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                result = database.delete(
                    MAIN_TABLE_NAME,
                    selection,
                    selectionArgs);
                break;
            case 2:
                // For a row URI, the WHERE clause comes from UriQueryBuilder.buildIdSelection,
                // given the URI and the caller's selection; selectionArgs pass through unchanged.
                result = database.delete(MAIN_TABLE_NAME,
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
        // Directory MIME type for code 1, single-item type for code 2.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                str = "vnd.android.cursor.dir/vnd.sysato.comic.picture";
                break;
            case 2:
                str = "vnd.android.cursor.item/vnd.sysato.comic.picture";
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
        // Only the table URI is accepted; a row URI such as .../picture/5 falls to the default
        // branch and throws ProviderException.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                long id = database.insert(MAIN_TABLE_NAME, null,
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
        // An existing helper is kept, so every provider instance in the process shares the first
        // one created.
        if (dbHelper == null) {
            Context context = getContext();
            dbHelper = new DatabaseHelper(context);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase database;
        try {
            // Reads use getReadableDatabase; if opening fails, the caller gets a null Cursor
            // instead of an exception.
            database = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return cursor;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                cursor = database.query(
                    MAIN_TABLE_NAME, projection,
                    selection, selectionArgs, null, null,
                    sortOrder);
                break;
            case 2:
                cursor = database.query(MAIN_TABLE_NAME,
                    projection,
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
        // Same shape as delete: -1 when the database can't be opened, otherwise the row count
        // SQLiteDatabase.update reports.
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
                    MAIN_TABLE_NAME, values,
                    selection, selectionArgs);
                break;
            case 2:
                result = database.update(MAIN_TABLE_NAME,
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
     * Opens download_picture.db at schema version 1 and creates the table when the file is first
     * made.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "download_picture.db", null,
                1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The _id key plus nine columns: episode_index, cartoon_id, episode_id,
            // download_status, image_url, picture width, height and size, and download_file_path.
            String createSql = "CREATE TABLE " + MAIN_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY,"
                + "episode_index INTEGER,"
                + "cartoon_id INTEGER,"
                + "episode_id INTEGER,"
                + "download_status INTEGER,"
                + "image_url TEXT,"
                + "download_picture_width INTEGER,"
                + "download_picture_height INTEGER,"
                + "download_picture_size INTEGER,"
                + "download_file_path TEXT"
                + ");";
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
    }
}
