/*
 * Reads and writes the episode_read_history table. The constructor prepares an insert-or-replace
 * adapter and a delete-by-episode adapter. findByCartoonId copies cursor rows into a list, and
 * insert writes one record inside a transaction. The column names in the SQL and in the cursor
 * lookups must match the episode_read_history table created by the database class.
 */
package com.sysato.comic.db.room.history;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class EpisodeReadHistoryDaoImpl implements EpisodeReadHistoryDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public EpisodeReadHistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<EpisodeReadHistory>(database) {
            @Override
            public String createQuery() {
                // Replaces on the episode_id key. For example, inserting episode 12 for cartoon 5
                // and then episode 12 for cartoon 9 leaves one row, with cartoon_id 9.
                return "INSERT OR REPLACE INTO `episode_read_history`(`episode_id`,`cartoon_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EpisodeReadHistory value) {
                // Bind positions 1 and 2 follow the column order in the statement above.
                stmt.bindLong(1, value.episodeId);
                stmt.bindLong(2, value.cartoonId);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<EpisodeReadHistory>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `episode_read_history` WHERE `episode_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EpisodeReadHistory value) {
                stmt.bindLong(1, value.episodeId);
            }
        };
    }

    @Override
    public List<EpisodeReadHistory> findByCartoonId(int cartoon_id) {
        // cartoon_id is not a key, so any number of rows can match this one argument.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM episode_read_history WHERE cartoon_id = (?)", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, cartoon_id);
        Cursor _cursor = this.database.query(_statement);

        List<EpisodeReadHistory> _result;
        try {
            int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
            int _cursorIndexOfCartoonId = _cursor.getColumnIndexOrThrow("cartoon_id");
            // The list is sized from the row count, so a cartoon with no read episodes gives an
            // empty list, never null.
            _result = new ArrayList<>(_cursor.getCount());

            // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
            while (_cursor.moveToNext()) {
                EpisodeReadHistory _item = new EpisodeReadHistory();
                _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
                _item.cartoonId = _cursor.getInt(_cursorIndexOfCartoonId);
                _result.add(_item);
            }
        } finally {
            // Runs even if a read throws, so the cursor is closed and _statement.release() is
            // still called.
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    // runs inside a transaction
    @Override
    public void insert(EpisodeReadHistory comicInfo) {
        // setTransactionSuccessful() is reached only when the insert does not throw.
        // endTransaction() runs in finally either way.
        this.database.beginTransaction();

        try {
            // Binds episodeId and cartoonId and runs INSERT OR REPLACE, so an episode already
            // stored is overwritten with the new cartoon_id.
            this.insertionAdapter.insert(comicInfo);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }
}
