/*
 * Grabs the window of the most recently attached Activity and returns it as JPEG bytes. attach and
 * detach manage a weak reference that captureJpeg reads. captureWindowBitmap posts to the main
 * thread to size and fill a bitmap, either through PixelCopy with results delivered on a dedicated
 * thread or by drawing the decor view. captureJpeg then scales and compresses on
 * Dispatchers.Default and recycles the bitmaps it made.
 */
package com.melrovo.signage.server

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Captures the current Activity window bitmap and encodes it as JPEG.
 *
 * API 26+ uses PixelCopy; older versions fall back to draw().
 */
class ScreenCaptureManager {

    /**
     * Volatile so an attach on one thread is seen by captureJpeg on another; weak so the manager
     * does not keep a finished Activity alive.
     */
    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /**
     * The thread starts at construction and receives the PixelCopy callbacks.
     */
    private val pixelCopyThread = HandlerThread("DisplayTV-PixelCopy").apply { start() }
    private val pixelCopyHandler = Handler(pixelCopyThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // Clears only when the stored Activity is this one, so a late detach from an old Activity
        // does not drop a newer one attached in between.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }

    /** Returns JPEG bytes, or null if no activity / capture failed. */
    suspend fun captureJpeg(maxWidth: Int = 960, quality: Int = 82): ByteArray? {
        val activity = activityRef?.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null

        // After 3 seconds the capture is cancelled and null is returned; the pending callbacks
        // then see an inactive continuation and recycle their bitmap.
        val raw = withTimeoutOrNull(3_000) {
            captureWindowBitmap(activity)
        } ?: return null

        return withContext(Dispatchers.Default) {
            try {
                val scaled = downscaleIfNeeded(raw, maxWidth)
                try {
                    ByteArrayOutputStream().use { out ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 95), out)
                        out.toByteArray()
                    }
                } finally {
                    // downscaleIfNeeded may return raw itself, and raw is recycled by the outer
                    // finally, so only a separate scaled copy is recycled here.
                    if (scaled !== raw) {
                        scaled.recycle()
                    }
                }
            } finally {
                raw.recycle()
            }
        }
    }

    private suspend fun captureWindowBitmap(activity: Activity): Bitmap? =
        suspendCancellableCoroutine { cont ->
            mainHandler.post {
                val window = activity.window
                val decor = window?.decorView
                val width = decor?.width ?: 0
                val height = decor?.height ?: 0
                // A decor view that has not been laid out yet reports a size of zero, which
                // createBitmap cannot accept.
                if (window == null || decor == null || width <= 0 || height <= 0) {
                    if (cont.isActive) cont.resume(null)
                    return@post
                }

                // Any throw here, such as running out of memory for a large window, becomes a null
                // result.
                val bitmap = runCatching {
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }.getOrElse {
                    if (cont.isActive) cont.resume(null)
                    return@post
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        PixelCopy.request(
                            window,
                            bitmap,
                            { copyResult ->
                                if (copyResult == PixelCopy.SUCCESS) {
                                    // If the timeout has already cancelled the continuation,
                                    // nobody will take the bitmap, so it is freed instead.
                                    if (cont.isActive) cont.resume(bitmap)
                                    else bitmap.recycle()
                                } else {
                                    bitmap.recycle()
                                    if (cont.isActive) cont.resume(null)
                                }
                            },
                            pixelCopyHandler,
                        )
                    } catch (_: Exception) {
                        bitmap.recycle()
                        if (cont.isActive) cont.resume(null)
                    }
                } else {
                    try {
                        // Draws the view hierarchy on the main thread, where views must be drawn.
                        val canvas = Canvas(bitmap)
                        decor.draw(canvas)
                        if (cont.isActive) cont.resume(bitmap)
                        else bitmap.recycle()
                    } catch (_: Exception) {
                        bitmap.recycle()
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }

    private fun downscaleIfNeeded(source: Bitmap, maxWidth: Int): Bitmap {
        // For example, 1920x1080 with maxWidth 960 gives a ratio of 0.5 and a result of 960x540; a
        // maxWidth of zero or less disables scaling.
        if (source.width <= maxWidth || maxWidth <= 0) return source
        val ratio = maxWidth.toFloat() / source.width.toFloat()
        val targetHeight = (source.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, maxWidth, targetHeight, true)
    }
}
