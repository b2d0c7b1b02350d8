/*
 * Keeps per-episode download records (status, progress, size and file path) in a local SQLite
 * table exposed as a ContentProvider. Each call opens the database through a static helper created
 * in onCreate. UriMatcher code 1 addresses the whole episode table and code 2 addresses one row by
 * numeric id, whose WHERE clause comes from UriQueryBuilder.buildIdSelection. Open failures yield
 * -1 or null, unmatched URIs throw, and only insert notifies observers.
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

public class DownloadEpisodeProvider extends ContentProvider {

    /**
     * Base for the row URIs returned from insert; its authority and database file differ from
     * those of DownloadDetailProvider.
     */
    public static final Uri contentUri = Uri.parse("content://com.mangadaily.comic.download_episode/episode");

    private static class EpisodeDatabaseHelper extends SQLiteOpenHelper {

        public EpisodeDatabaseHelper(Context context) {
            // Schema version 1, so an existing file is never at a lower version and onUpgrade has
            // nothing to migrate.
            super(context, "download_episode.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLite gives DECIMAL columns NUMERIC affinity and BIGINT columns INTEGER affinity,
            // so percent progress may be stored as an integer or a real, and total size as a
            // 64-bit integer.
            String createSb = "CREATE TABLE download_episode (_id INTEGER PRIMARY KEY,cartoon_id INTEGER,title TEXT,image_url TEXT,episode_id INTEGER,download_status INTEGER,episode_index INTEGER,download_progress INTEGER,is_like INTEGER,download_percent_progress DECIMAL,episode_pictures_count INTEGER,total_episode_size BIGINT,download_file_path TEXT);";
            db.execSQL(createSb);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.mangadaily.comic.download_episode", "episode", 1);
        // Only digit ids match code 2; anything else falls to the default branch and throws.
        uriMatcher.addURI("com.mangadaily.comic.download_episode", "episode/#", 2);
    }

    /**
     * Public and static, so it is shared by every instance in the process and reachable from other
     * classes; onCreate assigns it when it is still null.
     */
    public static EpisodeDatabaseHelper databaseHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // -1 marks a database that could not be opened, apart from a real count of zero.
            return -1;
        }
        int deleteCount;
        switch (uriMatcher.match(uri)) {
            case 1:
                deleteCount = sqLiteDatabase.delete("download_episode", selection, selectionArgs);
                break;
            case 2:
                deleteCount = sqLiteDatabase.delete("download_episode", UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return deleteCount;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Collection MIME type for code 1 and single-row type for code 2.
                type = "vnd.android.cursor.dir/vnd.sysato.comic.download_episode";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.sysato.comic.download_episode";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Uri episodeUri;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Values are not checked; any column absent from values is stored as NULL, since
                // the schema declares no defaults.
                long rowId = sqLiteDatabase.insert("download_episode", null, values);

                episodeUri = ContentUris.withAppendedId(contentUri, rowId);
                getContext().getContentResolver().notifyChange(episodeUri, null);
                break;
            default:
                // Item URIs and unknown URIs both end up here.
                throw new ProviderException("Failed to insert row into " + uri);
        }

        return episodeUri;
    }

    @Override
    public boolean onCreate() {
        if (databaseHelper == null) {
            Context context = getContext();
            databaseHelper = new EpisodeDatabaseHelper(context);
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = databaseHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = sqLiteDatabase.query("download_episode", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                cursor = sqLiteDatabase.query("download_episode", projection, UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }

        int rowNum;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowNum = sqLiteDatabase.update("download_episode", values, selection, selectionArgs);
                break;
            case 2:
                rowNum = sqLiteDatabase.update("download_episode", values, UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return rowNum;
    }
}
