package com.melrovo.signage.data.storage

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.StorageInfoDto
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Keeps uploaded media as files in the app's private storage, one file per asset named by a new id
 * with the original extension kept.
 */
class MediaStorageManager(context: Context) {

    /** What was stored for one upload; the repository turns it into a database row. */
    data class StoredMedia(
        val id: String,
        val originalName: String,
        val fileName: String,
        val mimeType: String,
        val mediaType: MediaType,
        val sizeBytes: Long,
        val width: Int,
        val height: Int,
        val durationMs: Long,
    )

    private val mediaDir: File = File(context.filesDir, "media").apply { mkdirs() }

    /**
     * Writes the stream to a new file. Only images and videos are accepted, told apart by MIME type
     * or, when that is absent or generic, by extension; anything else is refused before writing.
     */
    fun saveUploadedStream(originalName: String, mimeType: String?, input: InputStream): StoredMedia {
        val extension = originalName.substringAfterLast('.', "").lowercase().take(10)
        val resolvedMime = mimeType?.substringBefore(';')?.trim()?.lowercase()
            ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
            ?: MIME_BY_EXTENSION[extension]
            ?: throw IllegalArgumentException("Tipo de arquivo não suportado: use imagem ou vídeo.")
        val mediaType = if (resolvedMime.startsWith("video/")) MediaType.VIDEO else MediaType.IMAGE
        val id = UUID.randomUUID().toString()
        val fileName = if (extension.isEmpty()) id else "$id.$extension"
        val file = File(mediaDir, fileName)
        file.outputStream().use { input.copyTo(it) }
        var width = 0
        var height = 0
        var durationMs = 0L
        if (mediaType == MediaType.IMAGE) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            runCatching { BitmapFactory.decodeFile(file.path, bounds) }
            width = bounds.outWidth.coerceAtLeast(0)
            height = bounds.outHeight.coerceAtLeast(0)
        } else {
            val retriever = MediaMetadataRetriever()
            runCatching {
                retriever.setDataSource(file.path)
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            }
            runCatching { retriever.release() }
        }
        return StoredMedia(id, originalName, fileName, resolvedMime, mediaType, file.length(), width, height, durationMs)
    }

    /** The stored file, or null when it is gone. */
    fun resolveMediaFile(fileName: String): File? =
        File(mediaDir, fileName).takeIf { it.isFile }

    fun deleteMediaFile(fileName: String): Boolean = resolveMediaFile(fileName)?.delete() ?: false

    fun getStorageInfo(mediaCount: Int): StorageInfoDto = StorageInfoDto(
        mediaUsedBytes = mediaDir.listFiles()?.sumOf { it.length() } ?: 0L,
        freeBytes = mediaDir.usableSpace,
        totalBytes = mediaDir.totalSpace,
        mediaCount = mediaCount,
    )

    private companion object {
        val MIME_BY_EXTENSION = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "bmp" to "image/bmp",
            "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
            "mov" to "video/quicktime", "3gp" to "video/3gpp",
        )
    }
}
