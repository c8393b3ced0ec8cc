/*
 * Concrete database behind Database: it builds the SQLite open helper whose delegate creates,
 * drops, checks and opens the DeviceData and Filter tables, and it creates the two data access
 * objects on demand. Room calls createOpenHelper and createInvalidationTracker while setting the
 * database up. The delegate then runs createAllTables on a new file, dropAllTables before a
 * rebuild during a destructive reset, validateMigration after migrations, and onOpen on every
 * open. The stored identity hash lets Room notice a file whose schema no longer matches this code.
 * Both DAO getters lock on this instance and pass it to the DAO they build.
 */
package com.lanretra.klipsch.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.lanretra.klipsch.data.local.dao.DeviceDao;
import com.lanretra.klipsch.data.local.dao.PresetRepository;
import com.lanretra.klipsch.data.local.filter.FilterDao;
import com.lanretra.klipsch.data.local.filter.FilterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class Database_Impl extends Database {
  private volatile PresetRepository deviceDao;

  private volatile FilterDao filterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The schema version given here (19) is compared with the file's user version to choose
    // between create and upgrade. The hash passed after the delegate must equal the one that
    // createAllTables writes into room_master_table, or opening fails.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(19) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Every INTEGER and REAL column is NOT NULL, while text columns other than uid may be
        // null. uid is the text primary key, so two rows with the same uid conflict.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceData` (`uid` TEXT NOT NULL, `name` TEXT, `mac_address` TEXT, `master_volume` INTEGER NOT NULL, `input` INTEGER NOT NULL, `rca_trim` INTEGER NOT NULL, `balanced_trim` INTEGER NOT NULL, `high_level_trim` INTEGER NOT NULL, `wireless_trim` INTEGER NOT NULL, `rca_delay` INTEGER NOT NULL, `xlr_delay` INTEGER NOT NULL, `hl_delay` INTEGER NOT NULL, `sw_delay` INTEGER NOT NULL, `power_mode` INTEGER NOT NULL, `power_threshold` INTEGER NOT NULL, `led_brightness` INTEGER NOT NULL, `preset` INTEGER NOT NULL, `advanced_control` INTEGER NOT NULL, `is_demo_device` INTEGER NOT NULL, `is_led_off` INTEGER NOT NULL, `model_uuid` TEXT, `dhcp` INTEGER NOT NULL, `dns` INTEGER NOT NULL, `ip_address` TEXT, `gateway` TEXT, `subnet_mask` TEXT, `primary_dns` TEXT, `secondary_dns` TEXT, `autoeq_enabled` INTEGER NOT NULL, `autoeq_calibrated` INTEGER NOT NULL, `pink_noise` INTEGER NOT NULL, `manufacturer` TEXT, `model` TEXT, `firmware_rev` TEXT, `hardware_rev` TEXT, `serial_num` TEXT, PRIMARY KEY(`uid`))");
        // The unique index stops two rows from sharing a non-null mac_address; SQLite still lets
        // several rows hold NULL there.
        _db.execSQL("CREATE UNIQUE INDEX `index_DeviceData_mac_address` ON `DeviceData` (`mac_address`)");
        // Each filter row points at its device through deviceId, and ON DELETE CASCADE removes a
        // device's filters along with it, but only while foreign keys are on, which onOpen
        // ensures. The column named index is quoted because INDEX is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Filter` (`uid` TEXT NOT NULL, `deviceId` TEXT, `index` INTEGER NOT NULL, `type` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `quality` REAL NOT NULL, `gain` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`deviceId`) REFERENCES `DeviceData`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // room_master_table keeps the single identity-hash row that Room reads when opening the
        // file. INSERT OR REPLACE keeps that row single even after the tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7f3fedd68bfad3e39bac5fb9c035621c\")");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // IF EXISTS keeps this from failing when a table is absent. Both tables and their contents
        // are discarded, and Room then rebuilds them empty with createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `DeviceData`");
        _db.execSQL("DROP TABLE IF EXISTS `Filter`");
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Runs only after createAllTables on a brand-new file. mCallbacks holds the callbacks
        // registered on the builder and is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // mDatabase is the handle the RoomDatabase base class runs its work through, so it is
        // refreshed on every open.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off for each connection, so it is switched on at
        // every open. Without it the deviceId reference is not checked and deleting a device
        // leaves its filters behind.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that tells observers of DeviceData and Filter about writes; it
        // needs the open connection, so it runs here.
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(final SupportSQLiteDatabase _db) {
        // Builds the shape DeviceData is expected to have, column by column, so it can be compared
        // with the file after a migration. The last Column argument is the column's position in
        // the primary key: 1 for uid and 0 for every other column. The map is sized for the 36
        // columns put into it.
        final HashMap<String, TableInfo.Column> _columnsDeviceData = new HashMap<String, TableInfo.Column>(36);
        _columnsDeviceData.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsDeviceData.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDeviceData.put("mac_address", new TableInfo.Column("mac_address", "TEXT", false, 0));
        _columnsDeviceData.put("master_volume", new TableInfo.Column("master_volume", "INTEGER", true, 0));
        _columnsDeviceData.put("input", new TableInfo.Column("input", "INTEGER", true, 0));
        _columnsDeviceData.put("rca_trim", new TableInfo.Column("rca_trim", "INTEGER", true, 0));
        _columnsDeviceData.put("balanced_trim", new TableInfo.Column("balanced_trim", "INTEGER", true, 0));
        _columnsDeviceData.put("high_level_trim", new TableInfo.Column("high_level_trim", "INTEGER", true, 0));
        _columnsDeviceData.put("wireless_trim", new TableInfo.Column("wireless_trim", "INTEGER", true, 0));
        _columnsDeviceData.put("rca_delay", new TableInfo.Column("rca_delay", "INTEGER", true, 0));
        _columnsDeviceData.put("xlr_delay", new TableInfo.Column("xlr_delay", "INTEGER", true, 0));
        _columnsDeviceData.put("hl_delay", new TableInfo.Column("hl_delay", "INTEGER", true, 0));
        _columnsDeviceData.put("sw_delay", new TableInfo.Column("sw_delay", "INTEGER", true, 0));
        _columnsDeviceData.put("power_mode", new TableInfo.Column("power_mode", "INTEGER", true, 0));
        _columnsDeviceData.put("power_threshold", new TableInfo.Column("power_threshold", "INTEGER", true, 0));
        _columnsDeviceData.put("led_brightness", new TableInfo.Column("led_brightness", "INTEGER", true, 0));
        _columnsDeviceData.put("preset", new TableInfo.Column("preset", "INTEGER", true, 0));
        _columnsDeviceData.put("advanced_control", new TableInfo.Column("advanced_control", "INTEGER", true, 0));
        _columnsDeviceData.put("is_demo_device", new TableInfo.Column("is_demo_device", "INTEGER", true, 0));
        _columnsDeviceData.put("is_led_off", new TableInfo.Column("is_led_off", "INTEGER", true, 0));
        _columnsDeviceData.put("model_uuid", new TableInfo.Column("model_uuid", "TEXT", false, 0));
        _columnsDeviceData.put("dhcp", new TableInfo.Column("dhcp", "INTEGER", true, 0));
        _columnsDeviceData.put("dns", new TableInfo.Column("dns", "INTEGER", true, 0));
        _columnsDeviceData.put("ip_address", new TableInfo.Column("ip_address", "TEXT", false, 0));
        _columnsDeviceData.put("gateway", new TableInfo.Column("gateway", "TEXT", false, 0));
        _columnsDeviceData.put("subnet_mask", new TableInfo.Column("subnet_mask", "TEXT", false, 0));
        _columnsDeviceData.put("primary_dns", new TableInfo.Column("primary_dns", "TEXT", false, 0));
        _columnsDeviceData.put("secondary_dns", new TableInfo.Column("secondary_dns", "TEXT", false, 0));
        _columnsDeviceData.put("autoeq_enabled", new TableInfo.Column("autoeq_enabled", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_calibrated", new TableInfo.Column("autoeq_calibrated", "INTEGER", true, 0));
        _columnsDeviceData.put("pink_noise", new TableInfo.Column("pink_noise", "INTEGER", true, 0));
        _columnsDeviceData.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
        _columnsDeviceData.put("model", new TableInfo.Column("model", "TEXT", false, 0));
        _columnsDeviceData.put("firmware_rev", new TableInfo.Column("firmware_rev", "TEXT", false, 0));
        _columnsDeviceData.put("hardware_rev", new TableInfo.Column("hardware_rev", "TEXT", false, 0));
        _columnsDeviceData.put("serial_num", new TableInfo.Column("serial_num", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceData = new HashSet<TableInfo.Index>(1);
        _indicesDeviceData.add(new TableInfo.Index("index_DeviceData_mac_address", true, Arrays.asList("mac_address")));
        final TableInfo _infoDeviceData = new TableInfo("DeviceData", _columnsDeviceData, _foreignKeysDeviceData, _indicesDeviceData);
        // TableInfo.read queries the real schema of the opened file. Any difference in a column's
        // type, NOT NULL flag, key position or the mac_address index throws, and the message shows
        // the expected and found shapes side by side.
        final TableInfo _existingDeviceData = TableInfo.read(_db, "DeviceData");
        if (! _infoDeviceData.equals(_existingDeviceData)) {
          throw new IllegalStateException("Migration didn't properly handle DeviceData(com.lanretra.klipsch.data.local.devicedata.DeviceData).\n"
                  + " Expected:\n" + _infoDeviceData + "\n"
                  + " Found:\n" + _existingDeviceData);
        }
        final HashMap<String, TableInfo.Column> _columnsFilter = new HashMap<String, TableInfo.Column>(7);
        _columnsFilter.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsFilter.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsFilter.put("index", new TableInfo.Column("index", "INTEGER", true, 0));
        _columnsFilter.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsFilter.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
        _columnsFilter.put("quality", new TableInfo.Column("quality", "REAL", true, 0));
        _columnsFilter.put("gain", new TableInfo.Column("gain", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilter = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the local and the referenced columns. They must match the CREATE TABLE for Filter:
        // deviceId refers to DeviceData.uid, with a cascade on delete and no action on update.
        _foreignKeysFilter.add(new TableInfo.ForeignKey("DeviceData", "CASCADE", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFilter = new TableInfo("Filter", _columnsFilter, _foreignKeysFilter, _indicesFilter);
        final TableInfo _existingFilter = TableInfo.read(_db, "Filter");
        if (! _infoFilter.equals(_existingFilter)) {
          throw new IllegalStateException("Migration didn't properly handle Filter(com.lanretra.klipsch.data.local.filter.Filter).\n"
                  + " Expected:\n" + _infoFilter + "\n"
                  + " Found:\n" + _existingFilter);
        }
      }
    }, "7f3fedd68bfad3e39bac5fb9c035621c");
    // The helper takes its file name from the configuration (DeviceData.db, as given in
    // Database.getInstance) and sends create, upgrade and open events to _openCallback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen on the builder creates the helper, which is returned unopened; Room opens
    // the file only when it is first used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names the tables whose writes the tracker reports to observers. It has to list the same two
    // tables the schema creates.
    return new InvalidationTracker(this, "DeviceData","Filter");
  }

  @Override
  public PresetRepository deviceDao() {
    // The volatile read skips the lock once a DAO exists. The second null check inside the lock
    // stops two threads that both saw null from building two objects. The object handed out is a
    // DeviceDao bound to this database.
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new DeviceDao(this);
        }
        return deviceDao;
      }
    }
  }

  @Override
  public FilterDao filterDao() {
    if (filterDao != null) {
      return filterDao;
    } else {
      synchronized(this) {
        // Same pattern as deviceDao(), here guarding the FilterDaoImpl. Both getters lock on this
        // instance, so they never build at the same time.
        if(filterDao == null) {
          filterDao = new FilterDaoImpl(this);
        }
        return filterDao;
      }
    }
  }
}
