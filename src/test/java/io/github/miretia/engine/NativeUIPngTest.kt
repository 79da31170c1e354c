/*
 * Checks that the engine's own PNG encoder is available and writes an image that decodes to the
 * same pixels as Bitmap.compress and as the source bitmap.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUIPngTest {
    @Test
    fun theNativeEncoderWritesThePixelsThatBitmapCompressWrites() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // Six pixels in a 3 by 2 bitmap, filled row by row, including one half-transparent pixel
        // and one fully transparent pixel.
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.argb(128, 200, 100, 50), Color.TRANSPARENT)
            .forEachIndexed { index, color -> bitmap.setPixel(index % 3, index / 3, color) }
        val native = ByteArrayOutputStream()
        assertTrue(NativeUIPng.available)
        assertTrue(NativeUIPng.write(bitmap, native))
        val compressed = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, compressed)

        fun pixels(png: ByteArray) = BitmapFactory.decodeByteArray(png, 0, png.size).let {
            IntArray(6).also { pixels -> it.getPixels(pixels, 0, 3, 0, 0, 3, 2) }
        }
        // Compares decoded pixels rather than bytes, so two encoders may differ in the bytes they
        // write and still pass.
        assertArrayEquals(pixels(compressed.toByteArray()), pixels(native.toByteArray()))
        assertArrayEquals(IntArray(6) { bitmap.getPixel(it % 3, it / 3) }, pixels(native.toByteArray()))
    }
}
