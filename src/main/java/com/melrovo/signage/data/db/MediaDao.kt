/*
 * Room access for media_assets: observeAll emits a new newest-first list on every table change,
 * while the suspend methods run once. Insert replaces any existing row with the same id.
 */
package com.melrovo.signage.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao {
    @Query("SELECT * FROM media_assets ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<MediaAssetEntity>>

    @Query("SELECT * FROM media_assets ORDER BY createdAt DESC")
    suspend fun getAll(): List<MediaAssetEntity>

    /**
     * This returns null when no row has the id.
     */
    @Query("SELECT * FROM media_assets WHERE id = :id")
    suspend fun getById(id: String): MediaAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MediaAssetEntity)

    /**
     * This returns the number of rows removed, which is 0 for an unknown id.
     */
    @Query("DELETE FROM media_assets WHERE id = :id")
    suspend fun deleteById(id: String): Int

    @Query("SELECT COUNT(*) FROM media_assets")
    suspend fun count(): Int
}
