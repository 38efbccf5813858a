/*
 * Room data access for playlists and their items. The playlist reads run as @Transaction, so each
 * playlist row, its items and each item's media load as one consistent snapshot, ordered by
 * priority (highest first) and then by newest createdAt. Writes are single calls that share no
 * state. clearOtherFallbacks only resets the flag on every other playlist, so setting it on the
 * kept playlist is a separate write.
 */
package com.melrovo.signage.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    // --- Playlist ---

    @Transaction
    @Query("SELECT * FROM playlists ORDER BY priority DESC, createdAt DESC")
    fun observeAllWithItems(): Flow<List<PlaylistWithItems>>

    /**
     * Same query and order as the Flow version, read once.
     */
    @Transaction
    @Query("SELECT * FROM playlists ORDER BY priority DESC, createdAt DESC")
    suspend fun getAllWithItems(): List<PlaylistWithItems>

    /**
     * Returns null when no playlist has this id.
     */
    @Transaction
    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getWithItemsById(id: String): PlaylistWithItems?

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: String): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(entity: PlaylistEntity)

    @Update
    suspend fun updatePlaylist(entity: PlaylistEntity)

    /**
     * Returns the number of rows deleted, which is 0 for an unknown id; the CASCADE key on
     * playlist_items removes that playlist's items.
     */
    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deletePlaylistById(id: String): Int

    // --- Playlist items ---

    @Query("SELECT * FROM playlist_items WHERE playlistId = :playlistId ORDER BY position ASC")
    suspend fun getItemsByPlaylist(playlistId: String): List<PlaylistItemEntity>

    @Query("SELECT * FROM playlist_items WHERE id = :itemId")
    suspend fun getItemById(itemId: String): PlaylistItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: PlaylistItemEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<PlaylistItemEntity>)

    @Update
    suspend fun updateItem(item: PlaylistItemEntity)

    @Update
    suspend fun updateItems(items: List<PlaylistItemEntity>)

    /**
     * Returns 1 when the item existed and 0 otherwise, since id is the primary key.
     */
    @Query("DELETE FROM playlist_items WHERE id = :itemId")
    suspend fun deleteItemById(itemId: String): Int

    // --- Fallback management ---

    @Query("UPDATE playlists SET isDefaultFallback = 0 WHERE id != :keepId")
    suspend fun clearOtherFallbacks(keepId: String)

    // --- Position helpers ---

    @Query("SELECT MAX(position) FROM playlist_items WHERE playlistId = :playlistId")
    suspend fun getMaxPosition(playlistId: String): Int?
}
