/*
 * Runs the example activity through a whole handoff as its page would. The test connects, prepares
 * a VIEW capture, covers the native view with the page's copy, then releases it with a placement.
 * It then checks that the example's placement callback turned the CSS frame and clip into the
 * hosting view's pixel position and size.
 */
package io.github.miretia.engine

import android.view.View
import io.github.miretia.engine.example.ExampleActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @Test
    fun theExampleHandsItsNativeViewToThePageAndPlacesItWhereThePageSays() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val page = PageDriver(activity, activity.webView)
        page.idle(16)
        assertEquals("native", page.request("connect").getString("destination"))
        val capture = page.prepare()
        page.tokenRequest("prepared", capture)
        page.tokenRequest("cover", capture, JSONObject().put("parts", page.parts(capture)))
        // Once the cover is done, the native view is hidden behind its copy in the page.
        assertEquals(View.INVISIBLE, activity.nativeView.visibility)

        fun rect(x: Int, y: Int, width: Int, height: Int) =
            JSONObject().put("x", x).put("y", y).put("width", width).put("height", height)
        // The frame 20,10, 150 by 75, cut by the clip starting at y 30, keeps y 30 to 85. That is
        // 20,30 and 150 by 55 in CSS px, which the check below scales by density.
        page.tokenRequest("release", capture, JSONObject().put("placement",
            JSONObject().put("frame", rect(20, 10, 150, 75)).put("clip", rect(0, 30, 320, 400))))
        assertEquals(View.VISIBLE, activity.nativeView.visibility)
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(20 * density, 30 * density, 150 * density, 55 * density),
            listOf(activity.hosting.x, activity.hosting.y, activity.hosting.layoutParams.width.toFloat(),
                activity.hosting.layoutParams.height.toFloat()))
    }
}
