/*
 * Stores Preset objects in the DeviceData table of a Room database and reads them back. The
 * constructor builds four reusable statements on the shared database: an insert that skips
 * conflicting rows, a delete by uid, a full update keyed by uid, and a delete of every row.
 * lastModified inserts and insert updates, each inside its own transaction. findById selects the
 * first row whose mac_address equals its argument and rebuilds a Preset from it. The two binders
 * and findById share one fixed pairing of Preset getters and setters to the 36 columns, so all
 * three must change together.
 */
package com.lanretra.klipsch.data.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

/**
 * Data access for the {@code DeviceData} table: insert, update, delete and lookup by MAC address.
 */
public class DeviceDao implements PresetRepository {
    /**
     * Room database that every adapter and statement below is built on; it also supplies the
     * transactions and the query cursor the methods use.
     */
    private final RoomDatabase database;

    /**
     * Wraps the INSERT OR IGNORE query and is used by lastModified.
     */
    private final EntityInsertionAdapter<Preset> insertAdapter;

    /**
     * Deletes the row matched by the Preset's uid; its handle result is the number of rows
     * removed.
     */
    private final EntityDeletionOrUpdateAdapter<Preset> deleteAdapter;

    /**
     * Rewrites every column of the row whose uid equals the Preset's id, and is used by insert.
     */
    private final EntityDeletionOrUpdateAdapter<Preset> updateAdapter;

    /**
     * Empties the whole DeviceData table in one statement, with no bound arguments.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the adapters and runs no SQL, since Room compiles each query from createQuery
     * when a statement is first needed and then reuses it.
     */
    public DeviceDao(final RoomDatabase database) {
        this.database = database;
        // Each anonymous subclass supplies the SQL text and the way one Preset's fields are bound
        // into its placeholders.
        this.insertAdapter = new EntityInsertionAdapter<Preset>(database) {

            @Override
            public String createQuery() {
                // OR IGNORE makes SQLite skip a row that violates a constraint without raising an
                // error, so an existing row is left as it is rather than replaced; the 36 columns
                // are listed in the same order as bind positions 1 to 36.
                return
                        "INSERT OR IGNORE INTO `DeviceData`(`uid`,`name`,`mac_address`,`master_volume`,`input`,`rca_trim`,`balanced_trim`,`high_level_trim`,`wireless_trim`,`rca_delay`,`xlr_delay`,`hl_delay`,`sw_delay`,`power_mode`,`power_threshold`,`led_brightness`,`preset`,`advanced_control`,`is_demo_device`,`is_led_off`,`model_uuid`,`dhcp`,`dns`,`ip_address`,`gateway`,`subnet_mask`,`primary_dns`,`secondary_dns`,`autoeq_enabled`,`autoeq_calibrated`,`pink_noise`,`manufacturer`,`model`,`firmware_rev`,`hardware_rev`,`serial_num`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Preset value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getMacAddress() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMacAddress());
                }
                // Numeric fields are bound with bindLong, and findById reads each of them back
                // with getInt from the same column.
                stmt.bindLong(4, value.getLevel());
                stmt.bindLong(5, value.getInputType());
                stmt.bindLong(6, value.getMinValue());
                stmt.bindLong(7, value.getMaxValue());
                stmt.bindLong(8, value.getRank());
                stmt.bindLong(9, value.getIndex());
                stmt.bindLong(10, value.getPosition());
                stmt.bindLong(11, value.getMode());
                stmt.bindLong(12, value.getPriority());
                stmt.bindLong(13, value.getFlags());
                stmt.bindLong(14, value.getPowerMode());
                stmt.bindLong(15, value.getPowerThreshold());
                stmt.bindLong(16, value.getLedBrightness());
                stmt.bindLong(17, value.getRevision());
                // Booleans are stored as 1 or 0, and findById turns any nonzero value back into
                // true.
                stmt.bindLong(18, value.isAdvancedControl() ? 1 : 0);
                stmt.bindLong(19, value.isDemoDevice() ? 1 : 0);
                // Index 20 (is_led_off) takes an int from getLedOff(), not a 1/0 flag, matching the int
                // that findById reads back for it.
                stmt.bindLong(20, value.getLedOff());
                if (value.getModelUuid() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getModelUuid());
                }
                stmt.bindLong(22, value.isPeqEnabled() ? 1 : 0);
                stmt.bindLong(23, value.isSelected() ? 1 : 0);
                if (value.getUrl() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getUrl());
                }
                if (value.getNote() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getNote());
                }
                if (value.getSource() == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, value.getSource());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getSubtitle());
                }
                stmt.bindLong(29, value.isAutoEqEnabled() ? 1 : 0);
                stmt.bindLong(30, value.isAutoEqCalibrated() ? 1 : 0);
                stmt.bindLong(31, value.isLocked() ? 1 : 0);
                if (value.getAlias() == null) {
                    stmt.bindNull(32);
                } else {
                    stmt.bindString(32, value.getAlias());
                }
                if (value.getTag() == null) {
                    stmt.bindNull(33);
                } else {
                    stmt.bindString(33, value.getTag());
                }
                if (value.getToken() == null) {
                    stmt.bindNull(34);
                } else {
                    stmt.bindString(34, value.getToken());
                }
                if (value.getHost() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.getHost());
                }
                if (value.getPath() == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindString(36, value.getPath());
                }
            }
        };
        // Only the uid takes part, so a Preset whose id is null binds NULL; since uid = NULL is
        // never true in SQL, no row is deleted and handle returns 0.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Preset>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `DeviceData` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Preset value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Preset>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw and undoes only this statement,
                // which leaves the caller's transaction unmarked. There are 37 placeholders: the
                // 36 SET values in the same order as the insert, then the uid for WHERE.
                return
                        "UPDATE OR ABORT `DeviceData` SET `uid` = ?,`name` = ?,`mac_address` = ?,`master_volume` = ?,`input` = ?,`rca_trim` = ?,`balanced_trim` = ?,`high_level_trim` = ?,`wireless_trim` = ?,`rca_delay` = ?,`xlr_delay` = ?,`hl_delay` = ?,`sw_delay` = ?,`power_mode` = ?,`power_threshold` = ?,`led_brightness` = ?,`preset` = ?,`advanced_control` = ?,`is_demo_device` = ?,`is_led_off` = ?,`model_uuid` = ?,`dhcp` = ?,`dns` = ?,`ip_address` = ?,`gateway` = ?,`subnet_mask` = ?,`primary_dns` = ?,`secondary_dns` = ?,`autoeq_enabled` = ?,`autoeq_calibrated` = ?,`pink_noise` = ?,`manufacturer` = ?,`model` = ?,`firmware_rev` = ?,`hardware_rev` = ?,`serial_num` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Preset value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getMacAddress() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMacAddress());
                }
                stmt.bindLong(4, value.getLevel());
                stmt.bindLong(5, value.getInputType());
                stmt.bindLong(6, value.getMinValue());
                stmt.bindLong(7, value.getMaxValue());
                stmt.bindLong(8, value.getRank());
                stmt.bindLong(9, value.getIndex());
                stmt.bindLong(10, value.getPosition());
                stmt.bindLong(11, value.getMode());
                stmt.bindLong(12, value.getPriority());
                stmt.bindLong(13, value.getFlags());
                stmt.bindLong(14, value.getPowerMode());
                stmt.bindLong(15, value.getPowerThreshold());
                stmt.bindLong(16, value.getLedBrightness());
                stmt.bindLong(17, value.getRevision());
                stmt.bindLong(18, value.isAdvancedControl() ? 1 : 0);
                stmt.bindLong(19, value.isDemoDevice() ? 1 : 0);
                stmt.bindLong(20, value.getLedOff());
                if (value.getModelUuid() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getModelUuid());
                }
                stmt.bindLong(22, value.isPeqEnabled() ? 1 : 0);
                stmt.bindLong(23, value.isSelected() ? 1 : 0);
                if (value.getUrl() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getUrl());
                }
                if (value.getNote() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getNote());
                }
                if (value.getSource() == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, value.getSource());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.getSubtitle());
                }
                stmt.bindLong(29, value.isAutoEqEnabled() ? 1 : 0);
                stmt.bindLong(30, value.isAutoEqCalibrated() ? 1 : 0);
                stmt.bindLong(31, value.isLocked() ? 1 : 0);
                if (value.getAlias() == null) {
                    stmt.bindNull(32);
                } else {
                    stmt.bindString(32, value.getAlias());
                }
                if (value.getTag() == null) {
                    stmt.bindNull(33);
                } else {
                    stmt.bindString(33, value.getTag());
                }
                if (value.getToken() == null) {
                    stmt.bindNull(34);
                } else {
                    stmt.bindString(34, value.getToken());
                }
                if (value.getHost() == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.getHost());
                }
                if (value.getPath() == null) {
                    stmt.bindNull(36);
                } else {
                    stmt.bindString(36, value.getPath());
                }
                // uid for the WHERE clause
                if (value.getId() == null) {
                    stmt.bindNull(37);
                } else {
                    stmt.bindString(37, value.getId());
                }
            }
        };
        // Room keeps one compiled copy of this statement and hands it out on each use; running it
        // removes every row, whatever Preset data exists.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM DeviceData";
            }
        };
    }

    @Override
    public long lastModified(final Preset presetEntry) {
        this.database.beginTransaction();
        try {
            long _result = this.insertAdapter.insertAndReturnId(presetEntry);
            // This marker is reached only if the insert did not throw; endTransaction in finally
            // then commits, or rolls back when an exception skipped the marker.
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int insert(final Preset presetEntry) {
        this.database.beginTransaction();
        try {
            // Starting at 0 means a Preset that matches no row yields 0 instead of an error.
            int _total = 0;
            _total += this.updateAdapter.handle(presetEntry);
            // As in lastModified, the commit depends on reaching this marker. An OR ABORT failure
            // throws first, so endTransaction rolls the update back and the exception reaches the
            // caller.
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Preset findById(String uid) {
        // acquire takes the argument count, here 1, and may return a pooled query object, which is
        // why it is released in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DeviceData WHERE mac_address = ?", 1);
        // A null argument binds NULL, and mac_address = NULL is never true, so findById(null)
        // always returns null.
        if (uid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, uid);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Indexes are found by column name, so the table's column order does not matter.
            // getColumnIndexOrThrow throws IllegalArgumentException if any of these 36 columns is
            // missing, even when the query returns no row.
            final int _cursorIndexOfBtUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfBtMacAddress = _cursor.getColumnIndexOrThrow("mac_address");
            final int _cursorIndexOfMasterVolume =
                    _cursor.getColumnIndexOrThrow("master_volume");
            final int _cursorIndexOfInputType = _cursor.getColumnIndexOrThrow("input");
            final int _cursorIndexOfRcaTrim = _cursor.getColumnIndexOrThrow("rca_trim");
            final int _cursorIndexOfBalancedTrim =
                    _cursor.getColumnIndexOrThrow("balanced_trim");
            final int _cursorIndexOfHighLevelTrim =
                    _cursor.getColumnIndexOrThrow("high_level_trim");
            final int _cursorIndexOfWirelessTrim =
                    _cursor.getColumnIndexOrThrow("wireless_trim");
            final int _cursorIndexOfRcaDelay = _cursor.getColumnIndexOrThrow("rca_delay");
            final int _cursorIndexOfXlrDelay = _cursor.getColumnIndexOrThrow("xlr_delay");
            final int _cursorIndexOfHlDelay = _cursor.getColumnIndexOrThrow("hl_delay");
            final int _cursorIndexOfSwDelay = _cursor.getColumnIndexOrThrow("sw_delay");
            final int _cursorIndexOfPowerMode = _cursor.getColumnIndexOrThrow("power_mode");
            final int _cursorIndexOfPowerThreshold =
                    _cursor.getColumnIndexOrThrow("power_threshold");
            final int _cursorIndexOfLedBrightnessMax =
                    _cursor.getColumnIndexOrThrow("led_brightness");
            final int _cursorIndexOfPresetType = _cursor.getColumnIndexOrThrow("preset");
            final int _cursorIndexOfIsHiddenMode =
                    _cursor.getColumnIndexOrThrow("advanced_control");
            final int _cursorIndexOfIsDemoMode =
                    _cursor.getColumnIndexOrThrow("is_demo_device");
            final int _cursorIndexOfLedOff = _cursor.getColumnIndexOrThrow("is_led_off");
            final int _cursorIndexOfConnectedModelUUID =
                    _cursor.getColumnIndexOrThrow("model_uuid");
            final int _cursorIndexOfDhcpEnabled = _cursor.getColumnIndexOrThrow("dhcp");
            final int _cursorIndexOfDnsEnabled = _cursor.getColumnIndexOrThrow("dns");
            final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ip_address");
            final int _cursorIndexOfGatewayIp = _cursor.getColumnIndexOrThrow("gateway");
            final int _cursorIndexOfSubnetMask = _cursor.getColumnIndexOrThrow("subnet_mask");
            final int _cursorIndexOfPrimaryDns = _cursor.getColumnIndexOrThrow("primary_dns");
            final int _cursorIndexOfSecondaryDns =
                    _cursor.getColumnIndexOrThrow("secondary_dns");
            final int _cursorIndexOfIsAutoEqEnabled =
                    _cursor.getColumnIndexOrThrow("autoeq_enabled");
            final int _cursorIndexOfIsAutoEqCalibrated =
                    _cursor.getColumnIndexOrThrow("autoeq_calibrated");
            final int _cursorIndexOfIsPinkNoise =
                    _cursor.getColumnIndexOrThrow("pink_noise");
            final int _cursorIndexOfBtManufactureCode =
                    _cursor.getColumnIndexOrThrow("manufacturer");
            final int _cursorIndexOfModel = _cursor.getColumnIndexOrThrow("model");
            final int _cursorIndexOfFwRevision = _cursor.getColumnIndexOrThrow("firmware_rev");
            final int _cursorIndexOfHwVersionNumber =
                    _cursor.getColumnIndexOrThrow("hardware_rev");
            final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serial_num");
            final Preset _result;
            if (_cursor.moveToFirst()) {
                final String _tmpBtUid;
                _tmpBtUid = _cursor.getString(_cursorIndexOfBtUid);
                final String _tmpDeviceName;
                _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
                final String _tmpBtMacAddress;
                _tmpBtMacAddress = _cursor.getString(_cursorIndexOfBtMacAddress);
                final String _tmpConnectedModelUUID;
                _tmpConnectedModelUUID = _cursor.getString(_cursorIndexOfConnectedModelUUID);

                // The constructor takes the name, MAC address, model UUID and uid in that order,
                // which differs from the column order; swapping two of these string arguments
                // would still compile.
                _result = new Preset(_tmpDeviceName, _tmpBtMacAddress, _tmpConnectedModelUUID, _tmpBtUid);
                // Each column is read back into the setter of the field its getter binds.
                _result.setLevel(_cursor.getInt(_cursorIndexOfMasterVolume));
                _result.setInputType(_cursor.getInt(_cursorIndexOfInputType));
                _result.setMinValue(_cursor.getInt(_cursorIndexOfRcaTrim));
                _result.setMaxValue(_cursor.getInt(_cursorIndexOfBalancedTrim));
                _result.setRank(_cursor.getInt(_cursorIndexOfHighLevelTrim));
                _result.setIndex(_cursor.getInt(_cursorIndexOfWirelessTrim));
                _result.setPosition(_cursor.getInt(_cursorIndexOfRcaDelay));
                _result.setMode(_cursor.getInt(_cursorIndexOfXlrDelay));
                _result.setPriority(_cursor.getInt(_cursorIndexOfHlDelay));
                _result.setFlags(_cursor.getInt(_cursorIndexOfSwDelay));
                _result.setPowerMode(_cursor.getInt(_cursorIndexOfPowerMode));
                _result.setPowerThreshold(_cursor.getInt(_cursorIndexOfPowerThreshold));
                _result.setLedBrightness(_cursor.getInt(_cursorIndexOfLedBrightnessMax));
                _result.setRevision(_cursor.getInt(_cursorIndexOfPresetType));
                // The flag columns are tested with != 0, so a stored 2 also reads as true;
                // is_led_off at setLedOff is the exception and keeps its raw int.
                _result.setAdvancedControl(_cursor.getInt(_cursorIndexOfIsHiddenMode) != 0);
                _result.setDemoDevice(_cursor.getInt(_cursorIndexOfIsDemoMode) != 0);
                _result.setLedOff(_cursor.getInt(_cursorIndexOfLedOff));
                _result.setPeqEnabled(_cursor.getInt(_cursorIndexOfDhcpEnabled) != 0);
                _result.setSelected(_cursor.getInt(_cursorIndexOfDnsEnabled) != 0);
                _result.setUrl(_cursor.getString(_cursorIndexOfIpAddress));
                _result.setNote(_cursor.getString(_cursorIndexOfGatewayIp));
                _result.setSource(_cursor.getString(_cursorIndexOfSubnetMask));
                _result.setTitle(_cursor.getString(_cursorIndexOfPrimaryDns));
                _result.setSubtitle(_cursor.getString(_cursorIndexOfSecondaryDns));
                _result.setAutoEqEnabled(_cursor.getInt(_cursorIndexOfIsAutoEqEnabled) != 0);
                _result.setAutoEqCalibrated(_cursor.getInt(_cursorIndexOfIsAutoEqCalibrated) != 0);
                _result.setLocked(_cursor.getInt(_cursorIndexOfIsPinkNoise) != 0);
                _result.setAlias(_cursor.getString(_cursorIndexOfBtManufactureCode));
                _result.setTag(_cursor.getString(_cursorIndexOfModel));
                _result.setToken(_cursor.getString(_cursorIndexOfFwRevision));
                _result.setHost(_cursor.getString(_cursorIndexOfHwVersionNumber));
                _result.setPath(_cursor.getString(_cursorIndexOfSerialNumber));
            } else {
                // No matching row gives null rather than an empty Preset, so callers must check
                // for it.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released even when a column lookup throws, so
            // neither the cursor nor the pooled query is left open.
            _cursor.close();
            _statement.release();
        }
    }

}
