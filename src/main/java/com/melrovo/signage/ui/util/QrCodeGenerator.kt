package com.melrovo.signage.ui.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Tiny helper that turns a string into a Bitmap QR code using ZXing's
 * core QRCodeWriter.
 */
object QrCodeGenerator {

    /**
     * Encode [content] into a square Bitmap of [sizePx] pixels.
     * Returns null if [content] is blank, [sizePx] is not positive,
     * or the writer fails to render.
     */
    fun generate(content: String, sizePx: Int = 480): Bitmap? {
        if (content.isBlank() || sizePx <= 0) return null
        return try {
            val hints = mapOf<EncodeHintType, Any>(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            val pixels = IntArray(sizePx * sizePx)
            val black = Color.parseColor("#0B0E14")
            val white = Color.WHITE
            for (y in 0 until sizePx) {
                val rowOffset = y * sizePx
                for (x in 0 until sizePx) {
                    // Row-major index matches setPixels with stride sizePx; for x=3, y=2,
                    // sizePx=480 it is 963.
                    pixels[rowOffset + x] = if (matrix.get(x, y)) black else white
                }
            }
            // RGB_565 drops alpha, which both colours lack; 480px needs 460,800 bytes instead of
            // 921,600.
            Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565).apply {
                setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
            }
        } catch (e: Throwable) {
            // Any Throwable, including an encoding error or OutOfMemoryError, returns null.
            null
        }
    }
}
