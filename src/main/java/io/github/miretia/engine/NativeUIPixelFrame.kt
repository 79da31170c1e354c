/*
 * Converts a CSS-pixel rectangle read from JSON into whole device pixels by multiplying each field
 * by the density and rounding. It returns null when the JSON or any field is missing or
 * non-numeric, when a scaled value is out of range, or when the density is not a positive finite
 * number. The bounds method turns the frame back into a float rect shifted by an offset.
 */
package io.github.miretia.engine

import android.graphics.RectF
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

internal class NativeUIPixelFrame private constructor(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    internal fun bounds(offsetX: Float, offsetY: Float) = RectF(
        x + offsetX,
        y + offsetY,
        x + width + offsetX,
        y + height + offsetY,
    )

    companion object {
        @JvmStatic
        fun fromCss(value: JSONObject?, density: Float): NativeUIPixelFrame? {
            if (value == null || !(abs(density) <= Float.MAX_VALUE) || density <= 0f) return null
            val limit = 1_073_741_823.0

            fun pixel(key: String, min: Double): Int? {
                val number = value.opt(key) as? Number ?: return null
                val scaled = number.toDouble() * density
                // NaN fails the range check, so it yields null; example: 10.4 at density 2.5
                // scales to 26.0 and rounds to 26.
                return scaled.takeIf { it in min..limit }?.roundToInt()
            }

            return NativeUIPixelFrame(
                pixel("x", -limit) ?: return null,
                pixel("y", -limit) ?: return null,
                pixel("width", 0.0) ?: return null,
                pixel("height", 0.0) ?: return null,
            )
        }
    }
}
