/*
 * Reads and writes the comic_history table through a RoomDatabase, one row per comic. The
 * constructor prepares an insert-or-replace adapter and a delete-by-id adapter. The three read
 * methods each follow the same path: take a pooled query, bind the arguments, copy cursor rows
 * into ComicHistory fields, then close the cursor and release the query in finally. The two write
 * methods call an adapter inside a transaction. Every SQL string and cursor column lookup here
 * must use the same column names as the ComicHistory annotations and the table created by the
 * database class.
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

public class ComicHistoryDaoImpl implements ComicHistoryDao {
    /**
     * Every query and transaction goes through this database, and both adapters compile their
     * statements against it.
     */
    private final RoomDatabase database;
    /**
     * Writes a whole ComicHistory row with INSERT OR REPLACE, so a second insert for the same id
     * overwrites the first. For example, saving comic 7 at episode 1 and then at episode 3 leaves
     * a single row for comic 7, with episode_index 3.
     */
    private final EntityInsertionAdapter insrtionAdapter;
    /**
     * Matches rows by id only, so the other fields of the entity passed in play no part in the
     * delete.
     */
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public ComicHistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insrtionAdapter = new EntityInsertionAdapter<ComicHistory>(database) {
            @Override
            public String createQuery() {
                // Has ten placeholders, which bind fills in this same column order. Adding a
                // column means changing the column list, the number of ? marks and the bind
                // indices together.
                return "INSERT OR REPLACE INTO `comic_history`(`id`,`cover`,`name`,`actor`,`status`,`episode_index`,`episode_id`,`episode_count`,`page`,`recent_date`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ComicHistory value) {
                // Placeholder indices start at 1, and bindLong widens each int field to long.
                stmt.bindLong(1, value.comicId);
                // cover, name and actor are the only nullable columns, so a null field binds SQL
                // NULL instead of being passed to bindString.
                if (value.coverUrl == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.coverUrl);
                }

                if (value.comicName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.comicName);
                }

                if (value.actorName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.actorName);
                }

                // These columns are NOT NULL in the table, and primitive fields cannot be null, so
                // they bind without a check.
                stmt.bindLong(5, value.status);
                stmt.bindLong(6, value.episodeIndex);
                stmt.bindLong(7, value.episodeId);
                stmt.bindLong(8, value.episodeCount);
                stmt.bindLong(9, value.page);
                stmt.bindLong(10, value.recentDate);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ComicHistory>(database) {
            @Override
            public String createQuery() {
                // The delete method's handleMultiple binds and runs this one statement for each
                // element of the list.
                return "DELETE FROM `comic_history` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ComicHistory value) {
                stmt.bindLong(1, value.comicId);
            }
        };
    }

    @Override
    public ComicHistory findByComicId(int id) {
        // Takes a statement from Room's pool, sized for one argument. It must be handed back with
        // release, which the finally block does after the cursor is closed.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM comic_history WHERE id = (?)", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        Cursor _cursor = this.database.query(_statement);

        ComicHistory _result;
        try {
            // Each column position is looked up once, before any row is read. A column that is
            // missing throws IllegalArgumentException instead of returning -1.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCoverUrl = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfComicName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfActorName = _cursor.getColumnIndexOrThrow("actor");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
            int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfPage = _cursor.getColumnIndexOrThrow("page");
            int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
            // id is the primary key, so at most one row can match. An unknown id gives an empty
            // cursor, moveToFirst returns false, and the method returns null.
            if (_cursor.moveToFirst()) {
                ComicHistory _item = new ComicHistory();
                _item.comicId = _cursor.getInt(_cursorIndexOfId);
                // getString returns null for a NULL column, which suits the nullable text columns.
                _item.coverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
                _item.comicName = _cursor.getString(_cursorIndexOfComicName);
                _item.actorName = _cursor.getString(_cursorIndexOfActorName);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
                _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.page = _cursor.getInt(_cursorIndexOfPage);
                // recent_date is the only column read with getLong, matching the long field. All
                // the other numeric columns are read as int.
                _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
                _result = _item;
            } else {
                // Callers must be ready for null whenever no history exists for the comic.
                _result = null;
            }
        } finally {
            // Runs even when reading a column throws, so the cursor is not left open.
            // _statement.release() also runs.
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public ComicHistory findByComicIdAndEpisodeIndex(int id, int episodeIndex) {
        // Binds id at position 1 and the episode index at position 2. Because id alone is the key,
        // this finds the comic's single row only when its stored episode_index equals the
        // argument. For example, comic 7 saved at episode 3 is found with (7, 3), but (7, 2)
        // returns null.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM comic_history WHERE id = (?) AND episode_index = (?)", 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, episodeIndex);
        Cursor _cursor = this.database.query(_statement);

        ComicHistory _result;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCoverUrl = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfComicName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfActorName = _cursor.getColumnIndexOrThrow("actor");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
            int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfPage = _cursor.getColumnIndexOrThrow("page");
            int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
            // At most one row can match here as well, and an empty cursor gives null.
            if (_cursor.moveToFirst()) {
                ComicHistory _item = new ComicHistory();
                _item.comicId = _cursor.getInt(_cursorIndexOfId);
                _item.coverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
                _item.comicName = _cursor.getString(_cursorIndexOfComicName);
                _item.actorName = _cursor.getString(_cursorIndexOfActorName);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
                _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.page = _cursor.getInt(_cursorIndexOfPage);
                _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
                _result = _item;
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public List<ComicHistory> getAllByRecentDate() {
        // Takes no arguments, so the argument count is 0. The query sorts newest recent_date
        // first.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM comic_history ORDER BY recent_date DESC", 0);
        Cursor _cursor = this.database.query(_statement);

        List<ComicHistory> _result;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCoverUrl = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfComicName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfActorName = _cursor.getColumnIndexOrThrow("actor");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
            int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfPage = _cursor.getColumnIndexOrThrow("page");
            int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
            // The list is sized from the row count. An empty table gives an empty list, never
            // null.
            _result = new ArrayList<>(_cursor.getCount());

            // The cursor starts before the first row, so moveToNext visits every row once, keeping
            // the recent_date DESC order in the list.
            while (_cursor.moveToNext()) {
                ComicHistory _item = new ComicHistory();
                _item.comicId = _cursor.getInt(_cursorIndexOfId);
                _item.coverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
                _item.comicName = _cursor.getString(_cursorIndexOfComicName);
                _item.actorName = _cursor.getString(_cursorIndexOfActorName);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
                _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.page = _cursor.getInt(_cursorIndexOfPage);
                _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    // runs inside a transaction
    @Override
    public void insert(ComicHistory comicInfo) {
        // The adapter call sits between beginTransaction() and endTransaction().
        // setTransactionSuccessful() is reached only when the call does not throw, and
        // endTransaction() runs in finally either way.
        this.database.beginTransaction();

        try {
            // Binds comicInfo through the adapter and runs the INSERT OR REPLACE statement. An
            // existing row with the same id is replaced.
            this.insrtionAdapter.insert(comicInfo);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    // runs inside a transaction
    @Override
    public void delete(List<ComicHistory> list) {
        // Uses the same transaction bracket as insert, around the whole list.
        this.database.beginTransaction();

        try {
            // Runs the delete once per element, by id, and an id with no row is simply skipped. If
            // any delete throws, the transaction ends without being marked successful, so the
            // deletes already done for that list are rolled back too.
            this.deletionAdapter.handleMultiple(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }
}
