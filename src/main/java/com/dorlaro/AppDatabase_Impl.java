/*
 * Builds the SQLite open helper for the Room database. On first creation it makes the PadData
 * table and Room's master table. On every open it checks PadData against the expected columns, and
 * a mismatch fails the open. Opening also keeps the connection and starts the invalidation
 * tracker. clearAllTables empties PadData, and padDataRepo builds one PadDataRepo_Impl that every
 * caller shares.
 */
package com.dorlaro;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database implementation in the form Room generates it: creates and checks the PadData
 * table and hands out the one PadDataRepo_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked first check in padDataRepo sees a repo fully built by another thread.
  private volatile PadDataRepo _padDataRepo;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version, and the hashes passed after it are checked
    // against the one kept in room_master_table when an existing file opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and order as PadDataRepo_Impl's INSERT and UPDATE bind them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PadData` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT, `guid` TEXT, `isAvailableForSync` INTEGER NOT NULL, `syncDate` TEXT, `facilityId` TEXT, `clinicId` TEXT, `docId` TEXT, `patientId` TEXT, `userId` TEXT, `token` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table to a single row holding the
        // schema hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2cdd673e6b319e2e189b7bce71f70140')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration: every stored pad page is lost, and the registered
        // callbacks are told afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `PadData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is kept and the tracker is set up on it before any user callback runs, so
        // callbacks can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected PadData shape: uid is the only primary-key column (position 1, all others 0),
        // and uid and isAvailableForSync are the only NOT NULL columns.
        final HashMap<String, TableInfo.Column> _columnsPadData = new HashMap<String, TableInfo.Column>(11);
        _columnsPadData.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("guid", new TableInfo.Column("guid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("isAvailableForSync", new TableInfo.Column("isAvailableForSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("syncDate", new TableInfo.Column("syncDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("facilityId", new TableInfo.Column("facilityId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("clinicId", new TableInfo.Column("clinicId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("docId", new TableInfo.Column("docId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("patientId", new TableInfo.Column("patientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPadData.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoPadData = new TableInfo("PadData", _columnsPadData, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingPadData = TableInfo.read(_db, "PadData");
        // Any difference in columns, types, nullability or keys fails the open, with the expected
        // and found tables in the message; for example, a file lacking the token column is
        // rejected.
        if (!_infoPadData.equals(_existingPadData)) {
          return new RoomOpenHelper.ValidationResult(false, "PadData(com.dorlaro.PadData).\n"
                  + " Expected:\n" + _infoPadData + "\n"
                  + " Found:\n" + _existingPadData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2cdd673e6b319e2e189b7bce71f70140", "2cdd673e6b319e2e189b7bce71f70140");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only PadData is watched, so observers hear of writes to that one table.
    return new InvalidationTracker(this, "PadData");
  }

  @Override
  public void clearAllTables() {
    // The delete and the VACUUM block, so a call on the main thread throws instead of stalling the
    // UI.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PadData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint folds the write-ahead log into the main file. VACUUM, which SQLite refuses
      // inside a transaction, runs only when none is still open, and it shrinks the file after the
      // delete.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PadDataRepo padDataRepo() {
    // Double-checked: once the repo is built, the lock is skipped. Inside the lock the null test
    // repeats, so two threads that both saw null still create only one repo.
    if (_padDataRepo != null) {
      return _padDataRepo;
    } else {
      synchronized(this) {
        if(_padDataRepo == null) {
          _padDataRepo = new PadDataRepo_Impl(this);
        }
        return _padDataRepo;
      }
    }
  }
}
