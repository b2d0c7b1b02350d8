/*
 * Writes a version-1 tcclick.db by hand with raw SQL, then opens it through TCClickDatabase so its
 * migrations run. The checks are that the old rows survive, that a new row's id continues after
 * them, and that no table ending in "_tmp" is left behind. The static INSTANCE is cleared by
 * reflection before and after, so getInstance opens the file written here and later tests do not
 * reuse this closed instance.
 */
package com.bravovio.tcclick.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravovio.tcclick.db.entity.ActivityEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Job 29: a click-tracking database of version 1 opens as version 3 with its rows and without leftovers. */
@RunWith(RobolectricTestRunner.class)
public class TCClickMigrationTest {

    @Test
    public void version1DatabaseKeepsRowsAndLeavesNoTempTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is created at the app's database path under the name tcclick.db, which is where
        // TCClickDatabase is expected to open it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tcclick.db"), null);
        old.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY, activity TEXT, start_at INTEGER, end_at INTEGER)");
        old.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, name TEXT, param TEXT, value TEXT, version TEXT, created_at INTEGER)");
        old.execSQL("INSERT INTO activities VALUES (7, 'com.mangadaily.comic', 100, 160)");
        old.execSQL("INSERT INTO events VALUES (4, 'share', 'comic', '1', '1.0', 150)");
        // setVersion writes SQLite's user_version, which Room reads to choose which migrations to
        // run; here they start from 1.
        old.setVersion(1);
        old.close();

        Field instance = TCClickDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // A null INSTANCE makes getInstance build a new database over the file just written.
        instance.set(null, null);
        TCClickDatabase db = TCClickDatabase.getInstance(context);
        ActivityEntity next = new ActivityEntity();
        next.activity = "com.mangadaily.comic";
        next.startAt = 200;
        next.endAt = 260;
        // No id is set on the entity, so the inserted row is expected to be numbered 8, one above
        // the kept row 7.
        db.getActivityDao().insert(next);

        Cursor cursor = db.query("SELECT id, start_at FROM activities ORDER BY id", null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(7, cursor.getInt(0));
        cursor.moveToNext();
        assertEquals(8, cursor.getInt(0));
        cursor.close();
        cursor = db.query("SELECT name, created_at FROM events", null);
        cursor.moveToFirst();
        assertEquals("share", cursor.getString(0));
        assertEquals(150, cursor.getInt(1));
        cursor.close();
        // In LIKE, "_" matches any single character, so this finds any name that ends in some
        // character followed by "tmp", which includes every "_tmp" name.
        cursor = db.query("SELECT name FROM sqlite_master WHERE name LIKE '%_tmp'", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        db.close();
        // Cleared again so no later test gets this closed instance.
        instance.set(null, null);
    }
}
