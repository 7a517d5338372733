/*
 * Room data access for rider_faces_table. Every method suspends, so calls need a coroutine.
 */
package com.ralleren.ivo.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RiderFaceDao {
    /**
     * Inserting a faceId that already exists replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(riderFace: RiderFace)

    @Update
    suspend fun update(riderFace: RiderFace)

    /**
     * Returns the number of rows removed, matched by faceId, or 0 if there was no match.
     */
    @Delete
    suspend fun delete(riderFace: RiderFace):Int

    @Query("Delete from rider_faces_table")
    suspend fun deleteAllRiderFaces()

    @Query("SELECT * from rider_faces_table")
    suspend fun getAllRiderFaces(): List<RiderFace>?

    @Query("DELETE FROM rider_faces_table")

    suspend fun clear()

    /**
     * Returns null when no row has that faceId.
     */
    @Query("SELECT * FROM rider_faces_table WHERE faceId=:key")
    suspend fun get(key:String):RiderFace?

}
