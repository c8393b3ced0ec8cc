package com.lanretra.klipsch.data.local.dao;

import android.arch.b.b.b_2;
import android.arch.b.b.f;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.database.Cursor;

/**
 * Data access for the {@code DeviceData} table: insert, update, delete and lookup by MAC address.
 */
public class DeviceDao implements PresetRepository {
    private final f database;

    private final android.arch.b.b.c<Preset> insertAdapter;

    private final b_2<Preset> deleteAdapter;

    private final b_2<Preset> updateAdapter;

    private final j deleteAllStatement;

    /**
     * Each adapter pairs its SQL with its binding code, so the placeholder count and the bind
     * indexes must change together.
     */
    public DeviceDao(final f database) {
        this.database = database;
        this.insertAdapter = new android.arch.b.b.c<Preset>(database) {

            @Override
            public String a() {
                // Thirty-six columns and thirty-six placeholders. Each value's bind index is its
                // position in this list, so adding or reordering a column means renumbering every
                // bind below and in the update adapter.
                return
                        "INSERT OR IGNORE INTO `DeviceData`(`uid`,`name`,`mac_address`,`master_volume`,`input`,`rca_trim`,`balanced_trim`,`high_level_trim`,`wireless_trim`,`rca_delay`,`xlr_delay`,`hl_delay`,`sw_delay`,`power_mode`,`power_threshold`,`led_brightness`,`preset`,`advanced_control`,`is_demo_device`,`is_led_off`,`model_uuid`,`dhcp`,`dns`,`ip_address`,`gateway`,`subnet_mask`,`primary_dns`,`secondary_dns`,`autoeq_enabled`,`autoeq_calibrated`,`pink_noise`,`manufacturer`,`model`,`firmware_rev`,`hardware_rev`,`serial_num`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(android.arch.b.a.f stmt, Preset value) {
                // Nullable String fields use the one-argument form when null and the two-argument
                // form only with a value, so the two-argument call is never handed null.
                if (value.b() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.b());
                }
                if (value.c() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.c());
                }
                if (value.d() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.d());
                }
                stmt.a(4, value.e());
                stmt.a(5, value.f());
                stmt.a(6, value.g());
                stmt.a(7, value.h());
                stmt.a(8, value.i());
                stmt.a(9, value.j());
                stmt.a(10, value.k());
                stmt.a(11, value.l());
                stmt.a(12, value.m());
                stmt.a(13, value.n());
                stmt.a(14, value.S());
                stmt.a(15, value.T());
                stmt.a(16, value.U());
                stmt.a(17, value.W());
                // Booleans are stored as 1 or 0, and findById reads any non-zero value as true.
                stmt.a(18, value.o() ? 1 : 0);
                stmt.a(19, value.Y() ? 1 : 0);
                // Index 20 (is_led_off) takes an int from Z(), not a 1/0 flag, matching the int
                // that findById reads back for it.
                stmt.a(20, value.Z());
                if (value.V() == null) {
                    stmt.a(21);
                } else {
                    stmt.a(21, value.V());
                }
                stmt.a(22, value.aa() ? 1 : 0);
                stmt.a(23, value.ab() ? 1 : 0);
                if (value.ac() == null) {
                    stmt.a(24);
                } else {
                    stmt.a(24, value.ac());
                }
                if (value.ad() == null) {
                    stmt.a(25);
                } else {
                    stmt.a(25, value.ad());
                }
                if (value.ae() == null) {
                    stmt.a(26);
                } else {
                    stmt.a(26, value.ae());
                }
                if (value.af() == null) {
                    stmt.a(27);
                } else {
                    stmt.a(27, value.af());
                }
                if (value.ag() == null) {
                    stmt.a(28);
                } else {
                    stmt.a(28, value.ag());
                }
                stmt.a(29, value.ah() ? 1 : 0);
                stmt.a(30, value.ai() ? 1 : 0);
                stmt.a(31, value.p() ? 1 : 0);
                if (value.aj() == null) {
                    stmt.a(32);
                } else {
                    stmt.a(32, value.aj());
                }
                if (value.ak() == null) {
                    stmt.a(33);
                } else {
                    stmt.a(33, value.ak());
                }
                if (value.al() == null) {
                    stmt.a(34);
                } else {
                    stmt.a(34, value.al());
                }
                if (value.am() == null) {
                    stmt.a(35);
                } else {
                    stmt.a(35, value.am());
                }
                if (value.an() == null) {
                    stmt.a(36);
                } else {
                    stmt.a(36, value.an());
                }
            }
        };
        this.deleteAdapter = new b_2<Preset>(database) {
            @Override
            public String a() {
                // A null uid matches no row, so nothing is deleted.
                return "DELETE FROM `DeviceData` WHERE `uid` = ?";
            }

            @Override
            public void a(android.arch.b.a.f stmt, Preset value) {
                if (value.b() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.b());
                }
            }
        };
        this.updateAdapter = new b_2<Preset>(database) {
            @Override
            public String a() {
                // UPDATE OR ABORT: a constraint violation stops the statement and undoes its
                // changes. Parameters 1 to 36 follow the SET list, and 37 is the uid in the WHERE
                // clause.
                return
                        "UPDATE OR ABORT `DeviceData` SET `uid` = ?,`name` = ?,`mac_address` = ?,`master_volume` = ?,`input` = ?,`rca_trim` = ?,`balanced_trim` = ?,`high_level_trim` = ?,`wireless_trim` = ?,`rca_delay` = ?,`xlr_delay` = ?,`hl_delay` = ?,`sw_delay` = ?,`power_mode` = ?,`power_threshold` = ?,`led_brightness` = ?,`preset` = ?,`advanced_control` = ?,`is_demo_device` = ?,`is_led_off` = ?,`model_uuid` = ?,`dhcp` = ?,`dns` = ?,`ip_address` = ?,`gateway` = ?,`subnet_mask` = ?,`primary_dns` = ?,`secondary_dns` = ?,`autoeq_enabled` = ?,`autoeq_calibrated` = ?,`pink_noise` = ?,`manufacturer` = ?,`model` = ?,`firmware_rev` = ?,`hardware_rev` = ?,`serial_num` = ? WHERE `uid` = ?";
            }

            @Override
            public void a(android.arch.b.a.f stmt, Preset value) {
                // Index 1 writes uid with the same value that index 37 matches on, so an update
                // never moves a row to another key.
                if (value.b() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.b());
                }
                if (value.c() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.c());
                }
                if (value.d() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.d());
                }
                stmt.a(4, value.e());
                stmt.a(5, value.f());
                stmt.a(6, value.g());
                stmt.a(7, value.h());
                stmt.a(8, value.i());
                stmt.a(9, value.j());
                stmt.a(10, value.k());
                stmt.a(11, value.l());
                stmt.a(12, value.m());
                stmt.a(13, value.n());
                stmt.a(14, value.S());
                stmt.a(15, value.T());
                stmt.a(16, value.U());
                stmt.a(17, value.W());
                stmt.a(18, value.o() ? 1 : 0);
                stmt.a(19, value.Y() ? 1 : 0);
                stmt.a(20, value.Z());
                if (value.V() == null) {
                    stmt.a(21);
                } else {
                    stmt.a(21, value.V());
                }
                stmt.a(22, value.aa() ? 1 : 0);
                stmt.a(23, value.ab() ? 1 : 0);
                if (value.ac() == null) {
                    stmt.a(24);
                } else {
                    stmt.a(24, value.ac());
                }
                if (value.ad() == null) {
                    stmt.a(25);
                } else {
                    stmt.a(25, value.ad());
                }
                if (value.ae() == null) {
                    stmt.a(26);
                } else {
                    stmt.a(26, value.ae());
                }
                if (value.af() == null) {
                    stmt.a(27);
                } else {
                    stmt.a(27, value.af());
                }
                if (value.ag() == null) {
                    stmt.a(28);
                } else {
                    stmt.a(28, value.ag());
                }
                stmt.a(29, value.ah() ? 1 : 0);
                stmt.a(30, value.ai() ? 1 : 0);
                stmt.a(31, value.p() ? 1 : 0);
                if (value.aj() == null) {
                    stmt.a(32);
                } else {
                    stmt.a(32, value.aj());
                }
                if (value.ak() == null) {
                    stmt.a(33);
                } else {
                    stmt.a(33, value.ak());
                }
                if (value.al() == null) {
                    stmt.a(34);
                } else {
                    stmt.a(34, value.al());
                }
                if (value.am() == null) {
                    stmt.a(35);
                } else {
                    stmt.a(35, value.am());
                }
                if (value.an() == null) {
                    stmt.a(36);
                } else {
                    stmt.a(36, value.an());
                }
                // uid for the WHERE clause
                if (value.b() == null) {
                    // With a null uid the WHERE compares against NULL, which is never true, so no
                    // row changes.
                    stmt.a(37);
                } else {
                    stmt.a(37, value.b());
                }
            }
        };
        this.deleteAllStatement = new j(database) {
            @Override
            public String a() {
                // No WHERE clause, so this removes every row in the table.
                return "DELETE FROM DeviceData";
            }
        };
    }

    /**
     * Writes through INSERT OR IGNORE. A row that conflicts with a unique or primary key
     * constraint is skipped without error, and the stored values stay as they were. Changing an
     * existing device goes through insert().
     */
    @Override
    public long lastModified(final Preset presetEntry) {
        this.database.f();
        // h() is reached only when the insert returns normally. The finally block runs g() on
        // every path, including when the adapter throws.
        try {
            long _result = this.insertAdapter.a(presetEntry);
            this.database.h();
            return _result;
        } finally {
            this.database.g();
        }
    }

    /**
     * Despite its name this runs the UPDATE adapter, matched on uid. A Preset whose uid has no
     * stored row adds nothing here; new rows are written only through lastModified.
     */
    @Override
    public int insert(final Preset presetEntry) {
        this.database.f();
        try {
            int _total = 0;
            _total += this.updateAdapter.a(presetEntry);
            this.database.h();
            return _total;
        } finally {
            this.database.g();
        }
    }

    @Override
    public Preset findById(String uid) {
        // The parameter is named uid but is compared against mac_address. With no ORDER BY, when
        // several rows share a MAC address, which one moveToFirst lands on is not defined.
        final i _statement = i.a("SELECT * FROM DeviceData WHERE mac_address = ?", 1);
        // A null argument never matches, since `mac_address = NULL` is never true in SQL, so the
        // method then returns null.
        if (uid == null) {
            _statement.a(1);
        } else {
            _statement.a(1, uid);
        }
        final Cursor _cursor = this.database.a(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. These
            // lookups run before moveToFirst, so a missing column fails even when no row matches.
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
            // Only the first row is read; an empty result gives null.
            if (_cursor.moveToFirst()) {
                final String _tmpBtUid;
                _tmpBtUid = _cursor.getString(_cursorIndexOfBtUid);
                final String _tmpDeviceName;
                _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
                final String _tmpBtMacAddress;
                _tmpBtMacAddress = _cursor.getString(_cursorIndexOfBtMacAddress);
                final String _tmpConnectedModelUUID;
                _tmpConnectedModelUUID = _cursor.getString(_cursorIndexOfConnectedModelUUID);

                // The constructor order is name, MAC address, model UUID, uid, which is not the
                // column order. All four are Strings, so a swap still compiles and stores values
                // in the wrong fields.
                _result = new Preset(_tmpDeviceName, _tmpBtMacAddress, _tmpConnectedModelUUID, _tmpBtUid);
                // Setters share short names and are told apart only by parameter type (int,
                // boolean or String), so a(int) and a(boolean) set different fields. Changing a
                // getInt to getString, or dropping a != 0, routes the value to another setter.
                _result.a(_cursor.getInt(_cursorIndexOfMasterVolume));
                _result.b(_cursor.getInt(_cursorIndexOfInputType));
                _result.c(_cursor.getInt(_cursorIndexOfRcaTrim));
                _result.d(_cursor.getInt(_cursorIndexOfBalancedTrim));
                _result.e(_cursor.getInt(_cursorIndexOfHighLevelTrim));
                _result.f(_cursor.getInt(_cursorIndexOfWirelessTrim));
                _result.g(_cursor.getInt(_cursorIndexOfRcaDelay));
                _result.h(_cursor.getInt(_cursorIndexOfXlrDelay));
                _result.i(_cursor.getInt(_cursorIndexOfHlDelay));
                _result.j(_cursor.getInt(_cursorIndexOfSwDelay));
                _result.k(_cursor.getInt(_cursorIndexOfPowerMode));
                _result.l(_cursor.getInt(_cursorIndexOfPowerThreshold));
                _result.m(_cursor.getInt(_cursorIndexOfLedBrightnessMax));
                _result.n(_cursor.getInt(_cursorIndexOfPresetType));
                _result.a(_cursor.getInt(_cursorIndexOfIsHiddenMode) != 0);
                _result.d(_cursor.getInt(_cursorIndexOfIsDemoMode) != 0);
                _result.o(_cursor.getInt(_cursorIndexOfLedOff));
                _result.e(_cursor.getInt(_cursorIndexOfDhcpEnabled) != 0);
                _result.f(_cursor.getInt(_cursorIndexOfDnsEnabled) != 0);
                _result.b(_cursor.getString(_cursorIndexOfIpAddress));
                _result.c(_cursor.getString(_cursorIndexOfGatewayIp));
                _result.d(_cursor.getString(_cursorIndexOfSubnetMask));
                _result.e(_cursor.getString(_cursorIndexOfPrimaryDns));
                _result.f(_cursor.getString(_cursorIndexOfSecondaryDns));
                _result.g(_cursor.getInt(_cursorIndexOfIsAutoEqEnabled) != 0);
                _result.h(_cursor.getInt(_cursorIndexOfIsAutoEqCalibrated) != 0);
                _result.b(_cursor.getInt(_cursorIndexOfIsPinkNoise) != 0);
                _result.g(_cursor.getString(_cursorIndexOfBtManufactureCode));
                _result.h(_cursor.getString(_cursorIndexOfModel));
                _result.i(_cursor.getString(_cursorIndexOfFwRevision));
                _result.j(_cursor.getString(_cursorIndexOfHwVersionNumber));
                _result.k(_cursor.getString(_cursorIndexOfSerialNumber));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and the statement are released on every path, including when a column
            // lookup throws.
            _cursor.close();
            _statement.b();
        }
    }

}
