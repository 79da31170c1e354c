/*
 * Checks, under Robolectric, the engine's small rules one at a time by calling each helper with
 * hand-built inputs and no page behind it. The rules cover the origins derived from a Capacitor
 * server config, the scaling of CSS frames to pixels, how a clipped host sizes and offsets its
 * content, what a touch reports as interaction, when two capture arrangements count as the same,
 * and which activities get the unavailable action instead of the real one.
 */
package io.github.miretia.engine

import android.app.Activity
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun originsComeFromTheCapacitorServerConfiguration() {
        // Wraps the given server JSON as the "server" field of a whole config, so each line below
        // tests one server block.
        fun origins(server: String) = ProjectionOrigins.configured(JSONObject("{\"server\": $server}"))
        // The origin keeps only scheme and host, lowercased, and drops both the path /app and the
        // port 443, since 443 is the https default.
        assertEquals(setOf("https://example.test"), origins("{\"url\": \"HTTPS://Example.test:443/app\"}"))
        // A port that is not the scheme's default stays in the origin.
        assertEquals(setOf("http://example.test:8080"), origins("{\"url\": \"http://example.test:8080\"}"))
        // Without a url, the origin is built from androidScheme and hostname.
        assertEquals(setOf("http://app.local"), origins("{\"androidScheme\": \"http\", \"hostname\": \"app.local\"}"))
        assertEquals(setOf("https://localhost"), origins("{\"androidScheme\": \"file\"}"))
        // A config with no server block gives the defaults, and so does the app context, which has
        // no config asset.
        assertEquals(ProjectionOrigins.defaults, ProjectionOrigins.configured(JSONObject()))
        // The library ships no capacitor.config.json asset.
        assertEquals(ProjectionOrigins.defaults, ProjectionOrigins.configured(context))
    }

    @Test
    fun pixelFramesScaleCssByDensityAndRejectBadValues() {
        // At density 2.5 the CSS values become -10.5, 7.5, 26 wide and 0 high, and they land on
        // the pixel bounds -10, 8, 16, 8, so a zero height is accepted.
        val frame = NativeUIPixelFrame.fromCss(
            JSONObject().put("x", -4.2).put("y", 3).put("width", 10.4).put("height", 0), 2.5f
        )!!
        assertEquals(RectF(-10f, 8f, 16f, 8f), frame.bounds(0f, 0f))
        // bounds(dx, dy) moves every edge by the given pixel offset, here 1 and 2.
        assertEquals(RectF(-9f, 10f, 17f, 10f), frame.bounds(1f, 2f))
        val valid = JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 1)
        // The frame is null for a missing object, a zero or NaN density, a negative width, a
        // number sent as a string, and a coordinate as large as 2e9.
        assertNull(NativeUIPixelFrame.fromCss(null, 1f))
        assertNull(NativeUIPixelFrame.fromCss(valid, 0f))
        assertNull(NativeUIPixelFrame.fromCss(valid, Float.NaN))
        assertNull(NativeUIPixelFrame.fromCss(JSONObject(valid.toString()).put("width", -1), 1f))
        assertNull(NativeUIPixelFrame.fromCss(JSONObject(valid.toString()).put("x", "1"), 1f))
        assertNull(NativeUIPixelFrame.fromCss(JSONObject(valid.toString()).put("y", 2e9), 1f))
    }

    @Test
    fun clippedContentShowsOnlyTheVisiblePartOfItsFrame() {
        val content = View(context)
        val host = NativeUIClippedView(content)
        // The frame 10,20 to 110,70 cut by the clip 30,0 to 80,200 leaves 30,20 to 80,70, so the
        // host is 50 by 50 at 30,20. The content keeps the frame's 100 px width and sits at 10 -
        // 30 = -20, 20 - 20 = 0 inside it.
        assertTrue(host.place(RectF(10f, 20f, 110f, 70f), RectF(30f, 0f, 80f, 200f)))
        assertEquals(50, host.layoutParams.width)
        assertEquals(50, host.layoutParams.height)
        assertEquals(30f, host.x)
        assertEquals(20f, host.y)
        assertEquals(100, content.layoutParams.width)
        assertEquals(-20f, content.x)
        assertEquals(0f, content.y)
        assertEquals(View.VISIBLE, host.visibility)

        // A frame that does not meet the clip makes place return false and leaves the host
        // INVISIBLE.
        assertFalse(host.place(RectF(0f, 0f, 10f, 10f), RectF(20f, 20f, 30f, 30f)))
        assertEquals(View.INVISIBLE, host.visibility)
        // valid() refuses a zero width, a NaN edge and a 2,000,000 px edge, but accepts negative
        // coordinates.
        assertFalse(RectF(0f, 0f, 0f, 10f).valid())
        assertFalse(RectF(0f, 0f, Float.NaN, 10f).valid())
        assertFalse(RectF(0f, 0f, 2_000_000f, 10f).valid())
        assertTrue(RectF(-5f, -5f, 5f, 5f).valid())
    }

    @Test
    fun clippedViewReportsTheInteractionOfEachGesture() {
        val reports = mutableListOf<Boolean>()
        // Touches land at 5,5, so each host and content is laid out at 20 by 20 to put that point
        // inside.
        fun touch(host: NativeUIClippedView, action: Int) {
            val now = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(now, now, action, 5f, 5f, 0)
            host.dispatchTouchEvent(event)
            event.recycle()
        }
        val taking = NativeUIClippedView(View(context).apply { isClickable = true })
        taking.interaction = { reports += it }
        taking.layout(0, 0, 20, 20)
        taking.content.layout(0, 0, 20, 20)
        // Clickable content takes the DOWN, which reports true, and both UP and CANCEL end the
        // gesture with false.
        touch(taking, MotionEvent.ACTION_DOWN)
        assertEquals(listOf(true), reports)
        touch(taking, MotionEvent.ACTION_UP)
        touch(taking, MotionEvent.ACTION_DOWN)
        touch(taking, MotionEvent.ACTION_CANCEL)
        assertEquals(listOf(true, false, true, false), reports)

        reports.clear()
        val ignoring = NativeUIClippedView(View(context))
        ignoring.interaction = { reports += it }
        ignoring.layout(0, 0, 20, 20)
        // Content that takes nothing reports true and then false at once, within the same DOWN.
        touch(ignoring, MotionEvent.ACTION_DOWN)
        assertEquals(listOf(true, false), reports)
    }

    @Test
    fun captureArrangementMatchesOnlyAWholeShift() {
        // The arrangements match only if every rect moves by the same offset, as both do here by
        // 5,7. They fail if one rect moves by 6,7, if a rect grows by 1, if the keys come in
        // another order, or if both maps are empty.
        val before = linkedMapOf("a" to Rect(0, 0, 10, 10), "b" to Rect(20, 0, 30, 10))
        assertTrue(sameViewCaptureArrangement(before,
            linkedMapOf("a" to Rect(5, 7, 15, 17), "b" to Rect(25, 7, 35, 17))))
        assertFalse(sameViewCaptureArrangement(before,
            linkedMapOf("a" to Rect(5, 7, 15, 17), "b" to Rect(26, 7, 36, 17))))
        assertFalse(sameViewCaptureArrangement(before,
            linkedMapOf("a" to Rect(0, 0, 10, 10), "b" to Rect(20, 0, 31, 10))))
        assertFalse(sameViewCaptureArrangement(before, linkedMapOf("b" to before["b"]!!, "a" to before["a"]!!)))
        assertFalse(sameViewCaptureArrangement(emptyMap(), emptyMap()))
    }

    @Test
    fun unavailableActivitiesRunTheUnavailableAction() {
        val runs = mutableListOf<String>()
        fun run(activity: Activity?) = NativeUIActivityLifecycle.runOnUiThread(
            activity, { runs += "unavailable" }, { runs += "action" })
        // Only a set-up, unfinished activity runs the action; a finishing, null or destroyed
        // activity each run the unavailable action.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        run(controller.get())
        assertTrue(NativeUIActivityLifecycle.isAvailable(controller.get()))
        controller.get().finish()
        run(controller.get())
        run(null)
        val destroyed = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        run(destroyed)
        assertEquals(listOf("action", "unavailable", "unavailable", "unavailable"), runs)
    }
}
