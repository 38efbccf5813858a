/*
 * Declares the Room database over four entity tables at schema version 1 and hands out one DAO per
 * area; create opens it under a fixed file name.
 */
package com.melrovo.signage.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 영속 저장소(Room). 단일 진입점.
 * — 미디어 메타데이터 / 플레이리스트 + 항목 / 디스플레이 설정 저장.
 */
@Database(
    entities = [
        MediaAssetEntity::class,
        PlaylistEntity::class,
        PlaylistItemEntity::class,
        DisplaySettingsEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class SignageDatabase : RoomDatabase() {

    abstract fun mediaDao(): MediaDao

    abstract fun playlistDao(): PlaylistDao

    abstract fun settingsDao(): SettingsDao

    companion object {
        /**
         * The database file name; changing it opens a new, empty database instead of the existing
         * one.
         */
        private const val DB_NAME = "display_signage.db"

        /** 앱 Context로 데이터베이스를 생성한다. applicationContext만 사용. */
        fun create(context: Context): SignageDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                SignageDatabase::class.java,
                DB_NAME,
            ).build()
    }
}
