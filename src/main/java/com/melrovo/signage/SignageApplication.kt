/*
 * Creates the app-wide services once in onCreate and exposes them as read-only properties that
 * other components reach through the Application instance. It also serves as Coil's factory for
 * the shared image loader. The repository is built from the database and the storage manager, so
 * those two must be assigned first. Startup initialization runs on a background IO scope, so
 * onCreate returns without waiting for it.
 */
package com.melrovo.signage

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.melrovo.signage.data.db.SignageDatabase
import com.melrovo.signage.data.repository.SignageRepository
import com.melrovo.signage.data.storage.MediaStorageManager
import com.melrovo.signage.domain.SessionTokenStore
import com.melrovo.signage.server.PlaybackCommandBus
import com.melrovo.signage.server.ScreenCaptureManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SignageApplication : Application(), ImageLoaderFactory {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and nothing in this class
     * cancels it, so it lives as long as the process.
     */
    private val appScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * Reading any of these lateinit properties before onCreate has run throws
     * UninitializedPropertyAccessException, and the private setters mean only this class assigns
     * them.
     */
    lateinit var database: SignageDatabase
        private set

    lateinit var storageManager: MediaStorageManager
        private set

    lateinit var repository: SignageRepository
        private set

    lateinit var commandBus: PlaybackCommandBus
        private set

    lateinit var sessionTokenStore: SessionTokenStore
        private set

    lateinit var screenCaptureManager: ScreenCaptureManager
        private set

    override fun onCreate() {
        super.onCreate()
        database = SignageDatabase.create(this)
        storageManager = MediaStorageManager(this)
        // This must come after the database and storageManager assignments, because reading an
        // unassigned lateinit property throws.
        repository = SignageRepository(database, storageManager)
        commandBus = PlaybackCommandBus()
        sessionTokenStore = SessionTokenStore()
        screenCaptureManager = ScreenCaptureManager()

        // Ensure default data is initialized on startup
        appScope.launch {
            // This is launched only after every property is set, but it runs concurrently, so
            // callers can reach the repository before it finishes.
            repository.ensureInitialized()
        }
    }

    /**
     * Coil calls this lazily to build the single image loader used across the app.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                // On API 28 and above the platform ImageDecoder handles animated images, while
                // older devices fall back to Coil's GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .memoryCache {
                // The memory cache is capped at 20 percent of the memory Coil judges available to
                // the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .build()
            }
            .diskCache {
                // The disk cache holds up to 64 MiB (67,108,864 bytes) under cacheDir/coil_cache,
                // and the system may clear that directory.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_cache"))
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            .crossfade(false)
            .build()
    }
}
