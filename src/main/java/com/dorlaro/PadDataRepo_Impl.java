/*
 * Implements PadDataRepo against a RoomDatabase by binding SQL statements by hand and copying
 * cursor columns into PadData objects. Writes go through three adapters built once in the
 * constructor, one each for insert, delete and update. Each write method wraps its adapter call in
 * a transaction, so a failure rolls back everything done in that call. Reads acquire a pooled
 * RoomSQLiteQuery, bind arguments by 1-based index and map every column by name. They then close
 * the cursor and release the statement in finally.
 */
package com.dorlaro;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PadDataRepo_Impl implements PadDataRepo {
  /**
   * Database that all adapters and queries run against; it also owns the transactions the write
   * methods open and close.
   */
  private final RoomDatabase __db;

  /**
   * Prepared INSERT statement, reused for each element when a list is inserted.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPadData;

  /**
   * DELETE keyed on uid, shared by delete and deleteAll.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPadData;

  /**
   * Full-row UPDATE keyed on uid, used by update.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPadData;

  /**
   * Builds the statement adapters up front. Each adapter pairs a SQL string with a bind method,
   * and the bind indexes must line up with the placeholders in that string, or values land in the
   * wrong columns.
   */
  public PadDataRepo_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPadData = new EntityInsertionAdapter<PadData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns the next key. A uid of 12 is
        // stored as 12, and if 12 already exists, OR ABORT fails the statement. The column order
        // here fixes bind indexes 1 to 11.
        return "INSERT OR ABORT INTO `PadData`(`uid`,`data`,`guid`,`isAvailableForSync`,`syncDate`,`facilityId`,`clinicId`,`docId`,`patientId`,`userId`,`token`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PadData value) {
        // Index 1 is bound even when uid is 0, so that nullif can replace it.
        stmt.bindLong(1, value.getUid());
        // Each string column takes the bindNull path when its getter returns null, so NULL is
        // stored rather than passing null to bindString.
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getData());
        }
        if (value.getGuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGuid());
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the read paths turn any
        // non-zero value back into true.
        _tmp = value.isAvailableForSync() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getSyncDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSyncDate());
        }
        if (value.getFacilityId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFacilityId());
        }
        if (value.getClinicId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getClinicId());
        }
        if (value.getDocId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDocId());
        }
        if (value.getPatientId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPatientId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserId());
        }
        // Token takes index 11, following userId as in the column list above; this differs from
        // the parcel order, where token precedes userId.
        if (value.getToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getToken());
        }
      }
    };
    this.__deletionAdapterOfPadData = new EntityDeletionOrUpdateAdapter<PadData>(__db) {
      @Override
      public String createQuery() {
        // Only uid identifies the row, so the other fields of the passed object play no part. A
        // uid with no matching row deletes nothing and raises no error.
        return "DELETE FROM `PadData` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PadData value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfPadData = new EntityDeletionOrUpdateAdapter<PadData>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column, uid included, on the row whose uid is bound at index 12. With OR
        // ABORT, a change that violates a constraint fails, and the enclosing transaction rolls
        // back.
        return "UPDATE OR ABORT `PadData` SET `uid` = ?,`data` = ?,`guid` = ?,`isAvailableForSync` = ?,`syncDate` = ?,`facilityId` = ?,`clinicId` = ?,`docId` = ?,`patientId` = ?,`userId` = ?,`token` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PadData value) {
        // Sets uid to the object's own value, so the key stays the same as the WHERE value at
        // index 12.
        stmt.bindLong(1, value.getUid());
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getData());
        }
        if (value.getGuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGuid());
        }
        final int _tmp;
        _tmp = value.isAvailableForSync() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getSyncDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSyncDate());
        }
        if (value.getFacilityId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFacilityId());
        }
        if (value.getClinicId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getClinicId());
        }
        if (value.getDocId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDocId());
        }
        if (value.getPatientId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPatientId());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserId());
        }
        if (value.getToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getToken());
        }
        // WHERE parameter, holding the same uid as index 1. An object whose uid is not in the
        // table updates no row.
        stmt.bindLong(12, value.getUid());
      }
    };
  }

  /**
   * Inserts all elements in one transaction. For example, if element 3 of 5 hits an existing uid,
   * the exception skips setTransactionSuccessful, and endTransaction rolls back elements 1 and 2
   * as well.
   */
  @Override
  public void insertAll(List<PadData> padDataList) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPadData.insert(padDataList);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached and otherwise rolls
      // back. Any exception still propagates to the caller after this runs.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PadData padData) {
    __db.beginTransaction();
    try {
      // handle binds this one object's uid and runs the DELETE, inside the same begin,
      // mark-success, end pattern as insertAll.
      __deletionAdapterOfPadData.handle(padData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<PadData> padDataList) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per element, so the whole list is removed
      // all-or-nothing within this transaction.
      __deletionAdapterOfPadData.handleMultiple(padDataList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PadData padData) {
    __db.beginTransaction();
    try {
      // Single-row update in its own transaction; if the statement throws, the row keeps its
      // previous values.
      __updateAdapterOfPadData.handle(padData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PadData> getAll() {
    final String _sql = "SELECT * FROM paddata";
    // acquire takes the SQL and its argument count (0 here) and may hand out a pooled statement,
    // which release in finally returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a named column is absent from the result.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfGuid = _cursor.getColumnIndexOrThrow("guid");
      final int _cursorIndexOfIsAvailableForSync = _cursor.getColumnIndexOrThrow("isAvailableForSync");
      final int _cursorIndexOfSyncDate = _cursor.getColumnIndexOrThrow("syncDate");
      final int _cursorIndexOfFacilityId = _cursor.getColumnIndexOrThrow("facilityId");
      final int _cursorIndexOfClinicId = _cursor.getColumnIndexOrThrow("clinicId");
      final int _cursorIndexOfDocId = _cursor.getColumnIndexOrThrow("docId");
      final int _cursorIndexOfPatientId = _cursor.getColumnIndexOrThrow("patientId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      // getCount sizes the list to the number of rows before any are copied.
      final List<PadData> _result = new ArrayList<PadData>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once and none on an
      // empty result.
      while(_cursor.moveToNext()) {
        final PadData _item;
        _item = new PadData();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpData;
        // getString yields null for a NULL column, so unset fields come back as null in the
        // object.
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        final String _tmpGuid;
        _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
        _item.setGuid(_tmpGuid);
        final boolean _tmpIsAvailableForSync;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAvailableForSync);
        // A stored 1, or any other non-zero value, reads as true; 0 reads as false.
        _tmpIsAvailableForSync = _tmp != 0;
        _item.setAvailableForSync(_tmpIsAvailableForSync);
        final String _tmpSyncDate;
        _tmpSyncDate = _cursor.getString(_cursorIndexOfSyncDate);
        _item.setSyncDate(_tmpSyncDate);
        final String _tmpFacilityId;
        _tmpFacilityId = _cursor.getString(_cursorIndexOfFacilityId);
        _item.setFacilityId(_tmpFacilityId);
        final String _tmpClinicId;
        _tmpClinicId = _cursor.getString(_cursorIndexOfClinicId);
        _item.setClinicId(_tmpClinicId);
        final String _tmpDocId;
        _tmpDocId = _cursor.getString(_cursorIndexOfDocId);
        _item.setDocId(_tmpDocId);
        final String _tmpPatientId;
        _tmpPatientId = _cursor.getString(_cursorIndexOfPatientId);
        _item.setPatientId(_tmpPatientId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item.setToken(_tmpToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs even if column lookup or mapping throws, closing the cursor and handing the
      // statement back for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so this returns the number of matching rows, 0 when
   * none match. The null branches are reached only with an empty cursor or a NULL value.
   */
  @Override
  public Integer getDocCount(boolean isAvailableForSync) {
    final String _sql = "SELECT COUNT(*)  FROM paddata where isAvailableForSync = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    // The boolean is bound as 1 or 0 to match the stored form. For example, false counts the rows
    // stored with 0.
    _tmp = isAvailableForSync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp_1;
        if (_cursor.isNull(0)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(0);
        }
        _result = _tmp_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * docId and userId are alternatives. With docId null, docId = NULL is never true in SQL, so only
   * the userId test can match. With both null, no row matches and the method returns null.
   */
  @Override
  public PadData findSinglePadData(String docId, String userId, boolean isAvailableForSync) {
    final String _sql = "SELECT * FROM paddata where (docId =? OR userId=?) AND isAvailableForSync = ?  LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (docId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    final int _tmp;
    // The third placeholder takes the flag as 1 or 0, which the AND applies to whichever of docId
    // or userId matched.
    _tmp = isAvailableForSync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfGuid = _cursor.getColumnIndexOrThrow("guid");
      final int _cursorIndexOfIsAvailableForSync = _cursor.getColumnIndexOrThrow("isAvailableForSync");
      final int _cursorIndexOfSyncDate = _cursor.getColumnIndexOrThrow("syncDate");
      final int _cursorIndexOfFacilityId = _cursor.getColumnIndexOrThrow("facilityId");
      final int _cursorIndexOfClinicId = _cursor.getColumnIndexOrThrow("clinicId");
      final int _cursorIndexOfDocId = _cursor.getColumnIndexOrThrow("docId");
      final int _cursorIndexOfPatientId = _cursor.getColumnIndexOrThrow("patientId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final PadData _result;
      // moveToFirst is false on an empty result, which yields null rather than an exception. With
      // several matches, LIMIT 1 without ORDER BY leaves the choice of row to SQLite.
      if(_cursor.moveToFirst()) {
        _result = new PadData();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _result.setData(_tmpData);
        final String _tmpGuid;
        _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
        _result.setGuid(_tmpGuid);
        final boolean _tmpIsAvailableForSync;
        final int _tmp_1;
        // Read into a separate _tmp_1 because _tmp already holds the bound flag argument in this
        // method.
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAvailableForSync);
        _tmpIsAvailableForSync = _tmp_1 != 0;
        _result.setAvailableForSync(_tmpIsAvailableForSync);
        final String _tmpSyncDate;
        _tmpSyncDate = _cursor.getString(_cursorIndexOfSyncDate);
        _result.setSyncDate(_tmpSyncDate);
        final String _tmpFacilityId;
        _tmpFacilityId = _cursor.getString(_cursorIndexOfFacilityId);
        _result.setFacilityId(_tmpFacilityId);
        final String _tmpClinicId;
        _tmpClinicId = _cursor.getString(_cursorIndexOfClinicId);
        _result.setClinicId(_tmpClinicId);
        final String _tmpDocId;
        _tmpDocId = _cursor.getString(_cursorIndexOfDocId);
        _result.setDocId(_tmpDocId);
        final String _tmpPatientId;
        _tmpPatientId = _cursor.getString(_cursorIndexOfPatientId);
        _result.setPatientId(_tmpPatientId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _result.setToken(_tmpToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row whose sync flag equals the argument; true, for example, selects rows stored
   * with 1. The list is empty, not null, when nothing matches.
   */
  @Override
  public List<PadData> findPadData(boolean isAvailableForSync) {
    final String _sql = "SELECT * FROM paddata where isAvailableForSync = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = isAvailableForSync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfGuid = _cursor.getColumnIndexOrThrow("guid");
      final int _cursorIndexOfIsAvailableForSync = _cursor.getColumnIndexOrThrow("isAvailableForSync");
      final int _cursorIndexOfSyncDate = _cursor.getColumnIndexOrThrow("syncDate");
      final int _cursorIndexOfFacilityId = _cursor.getColumnIndexOrThrow("facilityId");
      final int _cursorIndexOfClinicId = _cursor.getColumnIndexOrThrow("clinicId");
      final int _cursorIndexOfDocId = _cursor.getColumnIndexOrThrow("docId");
      final int _cursorIndexOfPatientId = _cursor.getColumnIndexOrThrow("patientId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final List<PadData> _result = new ArrayList<PadData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PadData _item;
        _item = new PadData();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        final String _tmpGuid;
        _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
        _item.setGuid(_tmpGuid);
        final boolean _tmpIsAvailableForSync;
        final int _tmp_1;
        // Converted the same way as in getAll, so every returned row carries the requested flag
        // value back as a Java boolean.
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAvailableForSync);
        _tmpIsAvailableForSync = _tmp_1 != 0;
        _item.setAvailableForSync(_tmpIsAvailableForSync);
        final String _tmpSyncDate;
        _tmpSyncDate = _cursor.getString(_cursorIndexOfSyncDate);
        _item.setSyncDate(_tmpSyncDate);
        final String _tmpFacilityId;
        _tmpFacilityId = _cursor.getString(_cursorIndexOfFacilityId);
        _item.setFacilityId(_tmpFacilityId);
        final String _tmpClinicId;
        _tmpClinicId = _cursor.getString(_cursorIndexOfClinicId);
        _item.setClinicId(_tmpClinicId);
        final String _tmpDocId;
        _tmpDocId = _cursor.getString(_cursorIndexOfDocId);
        _item.setDocId(_tmpDocId);
        final String _tmpPatientId;
        _tmpPatientId = _cursor.getString(_cursorIndexOfPatientId);
        _item.setPatientId(_tmpPatientId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item.setToken(_tmpToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * uid is the primary key, so at most one row can match; an unknown uid returns null instead of
   * throwing.
   */
  @Override
  public PadData findSinglePadData(int uid) {
    final String _sql = "SELECT * FROM paddata WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int uid is bound through bindLong, which widens it without loss.
    _statement.bindLong(_argIndex, uid);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfGuid = _cursor.getColumnIndexOrThrow("guid");
      final int _cursorIndexOfIsAvailableForSync = _cursor.getColumnIndexOrThrow("isAvailableForSync");
      final int _cursorIndexOfSyncDate = _cursor.getColumnIndexOrThrow("syncDate");
      final int _cursorIndexOfFacilityId = _cursor.getColumnIndexOrThrow("facilityId");
      final int _cursorIndexOfClinicId = _cursor.getColumnIndexOrThrow("clinicId");
      final int _cursorIndexOfDocId = _cursor.getColumnIndexOrThrow("docId");
      final int _cursorIndexOfPatientId = _cursor.getColumnIndexOrThrow("patientId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final PadData _result;
      // A single moveToFirst is enough here, since the key and LIMIT 1 allow no second row.
      if(_cursor.moveToFirst()) {
        _result = new PadData();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _result.setData(_tmpData);
        final String _tmpGuid;
        _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
        _result.setGuid(_tmpGuid);
        final boolean _tmpIsAvailableForSync;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAvailableForSync);
        _tmpIsAvailableForSync = _tmp != 0;
        _result.setAvailableForSync(_tmpIsAvailableForSync);
        final String _tmpSyncDate;
        _tmpSyncDate = _cursor.getString(_cursorIndexOfSyncDate);
        _result.setSyncDate(_tmpSyncDate);
        final String _tmpFacilityId;
        _tmpFacilityId = _cursor.getString(_cursorIndexOfFacilityId);
        _result.setFacilityId(_tmpFacilityId);
        final String _tmpClinicId;
        _tmpClinicId = _cursor.getString(_cursorIndexOfClinicId);
        _result.setClinicId(_tmpClinicId);
        final String _tmpDocId;
        _tmpDocId = _cursor.getString(_cursorIndexOfDocId);
        _result.setDocId(_tmpDocId);
        final String _tmpPatientId;
        _tmpPatientId = _cursor.getString(_cursorIndexOfPatientId);
        _result.setPatientId(_tmpPatientId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _result.setToken(_tmpToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * A null userId is bound as NULL, and userId = NULL is never true, so the result is an empty
   * list rather than the rows that lack a userId.
   */
  @Override
  public List<PadData> findPadDataByUserId(String userId) {
    final String _sql = "SELECT * FROM paddata where userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfGuid = _cursor.getColumnIndexOrThrow("guid");
      final int _cursorIndexOfIsAvailableForSync = _cursor.getColumnIndexOrThrow("isAvailableForSync");
      final int _cursorIndexOfSyncDate = _cursor.getColumnIndexOrThrow("syncDate");
      final int _cursorIndexOfFacilityId = _cursor.getColumnIndexOrThrow("facilityId");
      final int _cursorIndexOfClinicId = _cursor.getColumnIndexOrThrow("clinicId");
      final int _cursorIndexOfDocId = _cursor.getColumnIndexOrThrow("docId");
      final int _cursorIndexOfPatientId = _cursor.getColumnIndexOrThrow("patientId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      // The list is preallocated from the row count as in the other list reads; each element is a
      // new PadData filled from one row.
      final List<PadData> _result = new ArrayList<PadData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PadData _item;
        _item = new PadData();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        final String _tmpGuid;
        _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
        _item.setGuid(_tmpGuid);
        final boolean _tmpIsAvailableForSync;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAvailableForSync);
        _tmpIsAvailableForSync = _tmp != 0;
        _item.setAvailableForSync(_tmpIsAvailableForSync);
        final String _tmpSyncDate;
        _tmpSyncDate = _cursor.getString(_cursorIndexOfSyncDate);
        _item.setSyncDate(_tmpSyncDate);
        final String _tmpFacilityId;
        _tmpFacilityId = _cursor.getString(_cursorIndexOfFacilityId);
        _item.setFacilityId(_tmpFacilityId);
        final String _tmpClinicId;
        _tmpClinicId = _cursor.getString(_cursorIndexOfClinicId);
        _item.setClinicId(_tmpClinicId);
        final String _tmpDocId;
        _tmpDocId = _cursor.getString(_cursorIndexOfDocId);
        _item.setDocId(_tmpDocId);
        final String _tmpPatientId;
        _tmpPatientId = _cursor.getString(_cursorIndexOfPatientId);
        _item.setPatientId(_tmpPatientId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item.setToken(_tmpToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and statement are released here as in every read; the returned objects keep no
      // link to the cursor.
      _cursor.close();
      _statement.release();
    }
  }
}
