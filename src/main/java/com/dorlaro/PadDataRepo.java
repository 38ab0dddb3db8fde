/*
 * Declares the Room data-access operations on the PadData table: batch insert, single and batch
 * delete, update, and reads filtered by sync flag, uid, user id or document id. PadDataRepo_Impl
 * supplies the bodies, which run the SQL directly on the calling thread. Boolean arguments are
 * compared with the flag stored as 1 or 0.
 */
package com.dorlaro;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PadDataRepo {

    /**
     * ABORT makes the insert fail when a uid already exists; the implementation then rolls back
     * the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<PadData> padDataList);

    @Delete
    void delete(PadData padData);

    @Delete
    void deleteAll(List<PadData> padDataList);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(PadData padData);

    @Query("SELECT * FROM paddata")
    List<PadData> getAll();

    @Query("SELECT COUNT(*)  FROM paddata where isAvailableForSync = :isAvailableForSync")
    Integer getDocCount(boolean isAvailableForSync);

    @Query("SELECT * FROM paddata where isAvailableForSync = :isAvailableForSync")
    List<PadData> findPadData(boolean isAvailableForSync);

    @Query("SELECT * FROM paddata WHERE uid = :uid LIMIT 1" )
    PadData findSinglePadData(int uid);

    /**
     * Matches a row whose docId or userId equals the given value and whose sync flag matches;
     * returns null when no row does.
     */
    @Query("SELECT * FROM paddata where (docId =:docId OR userId=:userId) AND isAvailableForSync = :isAvailableForSync  LIMIT 1")
    PadData findSinglePadData(String docId, String userId, boolean isAvailableForSync);

    @Query("SELECT * FROM paddata where userId = :userId")
    List<PadData> findPadDataByUserId(String userId);
}
