/*
 * Writes a bitmap as PNG to a stream. A native encoder is used only when its library loaded and
 * the bitmap is ARGB_8888 sRGB with at most eight million pixels. Otherwise, or when the native
 * encoder returns null, it falls back to Bitmap.compress.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.os.Build
import java.io.OutputStream
import java.nio.ByteBuffer

internal object NativeUIPng {
    internal val available = try {
        System.loadLibrary("native_ui_png")
        true
    } catch (_: LinkageError) {
        false
    }

    external fun encode(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        stride: Int,
    ): ByteArray?

    fun write(bitmap: Bitmap, output: OutputStream): Boolean {
        val native = available &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            bitmap.config == Bitmap.Config.ARGB_8888 &&
            bitmap.colorSpace?.isSrgb == true &&
            bitmap.width.toLong() * bitmap.height <= 8_000_000
        if (native) {
            val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(pixels)
            // The copy leaves the buffer position at the end, so rewind lets the encoder read from
            // the first pixel.
            pixels.rewind()
            encode(pixels, bitmap.width, bitmap.height, bitmap.rowBytes)?.let {
                output.write(it)
                return true
            }
        }
        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    }
}
