/*
 * Stores one row per downloaded comic in a local SQLite table and serves it through the
 * ContentProvider interface. Each call first opens the database through a static helper created in
 * onCreate. It then uses the UriMatcher to choose between the whole table (code 1) and one row
 * named by a numeric id (code 2). For code 2, UriQueryBuilder.buildIdSelection builds the WHERE
 * clause from the URI and the caller's selection. A database that fails to open gives -1 or null
 * rather than an exception, while an unmatched URI throws.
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

public class DownloadDetailProvider extends ContentProvider {

    /**
     * Its authority and path match the first UriMatcher entry, and insert appends new row ids to
     * it.
     */
    public static final Uri contentUri = Uri.parse("content://com.mangadaily.comic.download_detail/download_detail");

    private static class DetailDatabaseHelper extends SQLiteOpenHelper {

        public DetailDatabaseHelper(Context context) {
            // Version 2; SQLiteOpenHelper calls onUpgrade when it opens a file stored at a lower
            // version.
            super(context, "download_detail.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createSb = "CREATE TABLE download_detail (_id INTEGER PRIMARY KEY,cartoon_id INTEGER,name TEXT,author TEXT,type INTEGER,image_url TEXT,status INTEGER,episode_count INTEGER,download_episode_path TEXT,timestaps INTEGER);";
            db.execSQL(createSb);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 files are migrated: they gain the type column that onCreate already
            // includes, and existing rows read 1.
            switch (oldVersion) {
                case 1:
                    String upgradeSb = "ALTER TABLE download_detail ADD type INTEGER DEFAULT 1";
                    db.execSQL(upgradeSb);
                    break;
            }
        }
    }

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.mangadaily.comic.download_detail", "download_detail", 1);
        // # matches digits only, so a path like download_detail/abc is unmatched and the call
        // throws IllegalArgumentException.
        uriMatcher.addURI("com.mangadaily.comic.download_detail", "download_detail/#", 2);
    }

    /**
     * Static, so every instance in the process shares one helper, and onCreate builds it only
     * once.
     */
    private static DetailDatabaseHelper databaseHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // -1 tells callers the database could not be opened, as distinct from zero rows
            // deleted.
            return -1;
        }
        int deleteCount;
        switch (uriMatcher.match(uri)) {
            case 1:
                deleteCount = sqLiteDatabase.delete("download_detail", selection, selectionArgs);
                break;
            case 2:
                deleteCount = sqLiteDatabase.delete("download_detail", UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs);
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
                // dir marks a set of rows and item a single row, matching codes 1 and 2.
                type = "vnd.android.cursor.dir/vnd.sysato.comic.download_detail";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.sysato.comic.download_detail";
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

        Uri detailUri;
        switch (uriMatcher.match(uri)) {
            // Inserts accept only the table URI; a single-row or unknown URI throws
            // ProviderException.
            case 1:
                long rowId = sqLiteDatabase.insert("download_detail", null, values);
                detailUri = ContentUris.withAppendedId(contentUri, rowId);
                // Observers registered for the new row's URI are told of the insert.
                getContext().getContentResolver().notifyChange(detailUri, null);
                break;
            default:
                throw new ProviderException("Failed to insert row into " + uri);
        }

        return detailUri;
    }

    @Override
    public boolean onCreate() {
        if (databaseHelper == null) {
            Context context = getContext();
            databaseHelper = new DetailDatabaseHelper(context);
        }

        // Returns true without opening the database; the file is opened on the first call, which
        // is where open failures show up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqLiteDatabase;
        try {
            // Reads use a readable handle, and a failure to open it returns null instead of a
            // cursor.
            sqLiteDatabase = databaseHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = sqLiteDatabase.query("download_detail", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                cursor = sqLiteDatabase.query("download_detail", projection, UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs, null, null, sortOrder);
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
                rowNum = sqLiteDatabase.update("download_detail", values, selection, selectionArgs);
                break;
            case 2:
                rowNum = sqLiteDatabase.update("download_detail", values, UriQueryBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return rowNum;
    }
}
