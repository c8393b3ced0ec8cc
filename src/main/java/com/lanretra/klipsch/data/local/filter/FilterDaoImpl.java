/*
 * Stores Filter objects in the Filter table of a Room database and reads them back, binding uid,
 * deviceId, index, type, frequency, quality and gain as numbered parameters in that same column
 * order everywhere. Insert and update each run their whole list inside one transaction, so a
 * failure partway leaves the table unchanged. The lookup rebuilds each Filter with the constructor
 * that takes a uid, so the stored identity survives the round trip. The insert, update and delete
 * statements are built once in the constructor and reused on every call.
 */
package com.lanretra.klipsch.data.local.filter;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FilterDaoImpl implements FilterDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    /**
     * Statement that removes every row of the Filter table, whatever its device.
     */
    private final SharedSQLiteStatement deleteAdapter;

    public FilterDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Filter>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts on a unique constraint be overwritten
                // instead of failing, so inserting an already stored filter replaces it.
                return "INSERT OR REPLACE INTO `Filter`(`uid`,`deviceId`,`index`,`type`,`frequency`,`quality`,`gain`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter filter) {
                // Placeholders are 1-based and follow the column list in the query; null strings
                // need bindNull because bindString takes no null.
                if (filter.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, filter.getUid());
                }
                if (filter.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, filter.getDeviceId());
                }
                // The int fields are bound through bindLong and the doubles through bindDouble.
                stmt.bindLong(3, filter.getIndex());
                stmt.bindLong(4, filter.getType());
                stmt.bindLong(5, filter.getFrequency());
                stmt.bindDouble(6, filter.getQuality());
                stmt.bindDouble(7, filter.getGain());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Filter>(database) {
            @Override
            public String createQuery() {
                // The WHERE clause matches the row by uid; uid is final in Filter, so the SET
                // writes the same value back. OR ABORT stops the statement on a constraint
                // violation.
                return "UPDATE OR ABORT `Filter` SET `uid` = ?,`deviceId` = ?,`index` = ?,`type` = ?,`frequency` = ?,`quality` = ?,`gain` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter filter) {
                if (filter.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, filter.getUid());
                }
                if (filter.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, filter.getDeviceId());
                }
                stmt.bindLong(3, filter.getIndex());
                stmt.bindLong(4, filter.getType());
                stmt.bindLong(5, filter.getFrequency());
                stmt.bindDouble(6, filter.getQuality());
                stmt.bindDouble(7, filter.getGain());
                // Parameter 8 is the WHERE key, bound from the same uid as parameter 1.
                if (filter.getUid() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, filter.getUid());
                }
            }
        };
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Filter";
                return _query;
            }
        };
    }

    @Override
    public void insert(List<Filter> filters) {
        // Order matters: begin, run the batch, mark success, then end in finally; if an exception
        // skips setTransactionSuccessful, endTransaction rolls the whole batch back.
        database.beginTransaction();
        try {
            insertionAdapter.insert(filters);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void update(List<Filter> filters) {
        database.beginTransaction();
        try {
            // Runs the update once per filter; a filter whose uid matches no row changes nothing
            // and raises no error.
            updateAdapter.handleMultiple(filters);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Filter> findByDeviceId(String did) {
        final String _sql = "SELECT * FROM Filter where deviceId = ?";
        // Takes a query from Room's pool with one argument slot; it has to be released after use.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // With a null id the query compares deviceId = NULL, which SQL never treats as true, so
        // the result is an empty list.
        if (did == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, did);
        }
        Cursor _cursor = database.query(_statement);
        try {
            // Column positions are looked up by name once before the loop; a missing column throws
            // here instead of yielding wrong data.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
            final int _cursorIndexOfGain = _cursor.getColumnIndexOrThrow("gain");
            // Sized to the row count so the list does not grow while rows are read.
            final List<Filter> _result = new ArrayList<Filter>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Filter _item;
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final String _tmpDeviceId;
                _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                final int _tmpIndex;
                _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                final double _tmpQuality;
                _tmpQuality = _cursor.getDouble(_cursorIndexOfQuality);
                final double _tmpGain;
                _tmpGain = _cursor.getDouble(_cursorIndexOfGain);
                // The stored uid is passed in rather than a new random one, and the constructor
                // recomputes the response coefficients from frequency, quality and gain.
                _item = new Filter(_tmpIndex, _tmpType, _tmpFrequency, _tmpQuality, _tmpGain, _tmpDeviceId, _tmpUid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally returns the query to the
            // pool even if reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
