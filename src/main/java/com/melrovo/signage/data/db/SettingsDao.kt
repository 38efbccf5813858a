/*
 * Room access to the display settings; the reads look only at the row with id 1.
 */
package com.melrovo.signage.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsDao {

    @Query("SELECT * FROM display_settings WHERE id = 1")
    fun observeSettings(): Flow<DisplaySettingsEntity?>

    @Query("SELECT * FROM display_settings WHERE id = 1")
    suspend fun getSettings(): DisplaySettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(settings: DisplaySettingsEntity)

    /**
     * IGNORE leaves an existing row untouched and returns -1; otherwise it returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(settings: DisplaySettingsEntity): Long
}
