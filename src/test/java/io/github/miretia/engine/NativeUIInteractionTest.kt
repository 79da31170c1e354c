/*
 * Drives real touch events through the Activity's window against hosted projections. The tests
 * check that a drag which would scroll the page first covers the native view and tells the page it
 * is precovered, that touches on the WebView over a cover wait for the page's contact answer or
 * are dropped after a timeout, and that scroll hosting places its content and hands drags past a
 * small slop to the WebView.
 */
package io.github.miretia.engine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import org.chromium.support_lib_glue.WebViewProviderStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUIInteractionTest {
    /**
     * Kept from the last DOWN, so that later MOVE and UP events carry the same down time and form
     * one gesture.
     */
    private var downTime = 0L

    /** Dispatches a touch to the window at x, y relative to view, as the device would. */
    private fun touch(page: ProjectionHarness, view: View, action: Int, x: Float, y: Float) {
        // Adds the view's screen position so that x, y relative to the view become window
        // coordinates, because dispatch starts at the decor view and must find the target itself.
        val location = IntArray(2).also(view::getLocationOnScreen)
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, location[0] + x, location[1] + y, 0)
        page.activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        // Idles so that any work the touch posted, such as script evaluations, runs before the
        // next step.
        page.idle()
    }

    private fun drag(page: ProjectionHarness, dy: Float) {
        // Presses at 75,45, the middle of the 150 by 90 native view, and moves by dy.
        touch(page, page.nativeView, MotionEvent.ACTION_DOWN, 75f, 45f)
        touch(page, page.nativeView, MotionEvent.ACTION_MOVE, 75f, 45f + dy)
        touch(page, page.nativeView, MotionEvent.ACTION_UP, 75f, 45f + dy)
    }

    /**
     * Announces the page's scroll state for a gesture: a 160 by 235 CSS viewport, the given
     * vertical offset and a vertical range of 500.
     */
    private fun track(page: ProjectionHarness, offsetY: Int) = page.request("track", JSONObject()
        .put("viewportWidth", 160).put("gesture", JSONObject()
            .put("viewport", JSONObject().put("x", 0).put("y", 0).put("width", 160).put("height", 235))
            .put("offsetX", 0).put("offsetY", offsetY).put("rangeX", 0).put("rangeY", 500)))

    @Test
    fun aDragThatScrollsThePageIsCoveredFirst() {
        val placements = mutableListOf<JSONObject>()
        val page = ProjectionHarness(hosted = true)
        page.projection(captureMode = CaptureMode.VIEW, updatePlacement = { placements += it })
        val capture = page.prepare()
        val token = capture.getString("token")
        page.tokenRequest("prepared", capture)
        // At offset 0, a drag down by 60 has nothing to scroll back to, so the view stays visible.
        track(page, offsetY = 0)
        drag(page, dy = 60f)
        assertEquals(View.VISIBLE, page.nativeView.visibility)

        // At offset 100, a drag up can scroll the page, so the view is hidden. The page also gets
        // a reply with no key that names the token as precovered.
        track(page, offsetY = 100)
        drag(page, dy = -60f)
        assertEquals(View.INVISIBLE, page.nativeView.visibility)
        assertTrue(page.replies().any { it.isNull(1) && it.getJSONObject(2).optString("precovered") == token })

        // After precovering, release asks for a placement. A release that carries one returns an
        // empty reply, passes the placement to updatePlacement unchanged and shows the view again.
        assertTrue(page.tokenRequest("release", capture).getBoolean("requiresPlacement"))
        val placement = JSONObject().put("frame", JSONObject().put("y", 15))
        assertEquals(0, page.tokenRequest("release", capture, JSONObject().put("placement", placement)).length())
        assertEquals(listOf(placement.toString()), placements.map { it.toString() })
        assertEquals(View.VISIBLE, page.nativeView.visibility)
    }

    @Test
    fun aTouchOnTheCopyWaitsForThePage() {
        val page = ProjectionHarness(hosted = true)
        page.projection(captureMode = CaptureMode.VIEW)
        val capture = page.prepare()
        page.tokenRequest("prepared", capture)
        page.tokenRequest("cover", capture, JSONObject().put("parts", page.parts(capture)))
        val reached = mutableListOf<Int>()
        page.webView.setOnTouchListener { _, event -> reached += event.actionMasked; true }

        // A DOWN on the covered WebView evaluates contact(id, token) and holds the events, so the
        // WebView's listener sees nothing yet. When the page answers "false", both held events
        // reach it.
        touch(page, page.webView, MotionEvent.ACTION_DOWN, 20f, 300f)
        val contact = WebViewProviderStandIn.evaluations(page.webView).last()
        assertTrue(contact.script.contains(".contact(...[\"${page.id()}\",\"${capture.getString("token")}\"])"))
        touch(page, page.webView, MotionEvent.ACTION_UP, 20f, 300f)
        assertEquals(emptyList<Int>(), reached)
        contact.callback!!.onReceiveValue("false")
        page.idle(32)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), reached)

        // Unanswered, the touch is settled after 900 ms, and the held gesture is dropped.
        touch(page, page.webView, MotionEvent.ACTION_DOWN, 20f, 300f)
        val unanswered = WebViewProviderStandIn.evaluations(page.webView).size
        page.idle(1_000)
        touch(page, page.webView, MotionEvent.ACTION_DOWN, 20f, 300f)
        assertEquals(unanswered + 1, WebViewProviderStandIn.evaluations(page.webView).size)
        assertEquals(2, reached.size)
    }

    @Test
    fun scrollHostingPlacesItsContentAndHandsDragsToItsWebView() {
        val page = ProjectionHarness(hosted = true)
        val hosting = page.hosting!!
        // Builds pixel frames at density 2, so every CSS value doubles.
        fun css(x: Int, y: Int, width: Int, height: Int) = NativeUIPixelFrame.fromCss(JSONObject()
            .put("x", x).put("y", y).put("width", width).put("height", height), 2f)!!
        // Frame 20,40, 100 by 80 px cut by clip 0,60, 320 by 400 px puts the host at 20,60, 100 by
        // 60. The content keeps 100 by 80 and sits at y 40 - 60 = -20.
        assertTrue(hosting.place(css(10, 20, 50, 40), css(0, 30, 160, 200)))
        page.idle(16)
        assertEquals(listOf(20f, 60f, 100, 60), listOf(hosting.x, hosting.y, hosting.width, hosting.height))
        assertEquals(listOf(0f, -20f, 100, 80),
            listOf(page.nativeView.x, page.nativeView.y, page.nativeView.width, page.nativeView.height))

        val reached = mutableListOf<Pair<Int, Float>>()
        page.webView.setOnTouchListener { _, event -> reached += event.actionMasked to event.y; true }
        // A 1 px move stays with the native view. The move to 80 is handed over: the WebView gets
        // a DOWN at the first press point, 40 + 40 = 80 in its coordinates, and then the MOVE at
        // 120.
        touch(page, page.nativeView, MotionEvent.ACTION_DOWN, 50f, 40f)
        touch(page, page.nativeView, MotionEvent.ACTION_MOVE, 50f, 41f)
        assertEquals(emptyList<Any>(), reached)
        touch(page, page.nativeView, MotionEvent.ACTION_MOVE, 50f, 80f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN to 80f, MotionEvent.ACTION_MOVE to 120f), reached)

        // owns is true only for the WebView that the hosting was made with.
        assertTrue(NativeUIScrollHosting.owns(page.nativeView, page.webView))
        assertFalse(NativeUIScrollHosting.owns(page.nativeView, WebView(page.activity)))
    }
}
