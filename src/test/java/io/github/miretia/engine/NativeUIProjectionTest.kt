/*
 * Exercises a projection end to end through the page's side of the bridge. Each test builds a
 * harness, installs the WebView, makes a projection, sends page requests (prepare, prepared,
 * cover, painted, restore, resume, restored, release) in the order a handoff takes, and checks
 * what the host sees: view visibility and translation, decor overlay children, snapshot files in
 * the cache, scripts and replies. Plugin events, hide and show, resource serving for Cordova, and
 * close are tested the same way.
 */
package io.github.miretia.engine

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import io.github.miretia.engine.NativeUIProjection.ReceiveListeners
import io.github.miretia.engine.NativeUIProjection.Runtime
import java.io.File
import org.chromium.support_lib_glue.WebViewProviderStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeUIProjectionTest {
    /**
     * Snapshots live under cacheDir/native-ui-engine/<projection id>.
     */
    private fun snapshots(page: ProjectionHarness) =
        File(page.activity.cacheDir, "native-ui-engine/${page.id()}").listFiles().orEmpty().toList()

    /**
     * Counts the views the projection added to the decor view's overlay by reading the overlay's
     * private group through reflection.
     */
    private fun overlayChildren(page: ProjectionHarness) = ReflectionHelpers
        .getField<ViewGroup>(page.activity.window.decorView.overlay, "mOverlayViewGroup").childCount

    @Test
    fun installKeepsItsOriginsAndRefusesChanges() {
        val page = ProjectionHarness()
        // The first install fixes the origins. A later install with no origins is accepted and
        // changes nothing, one with other origins throws IllegalArgumentException, and an install
        // after the WebView has navigated throws IllegalStateException.
        NativeUIProjection.install(page.webView, setOf("https://app.test"))
        NativeUIProjection.install(page.webView)
        page.projection()
        assertEquals(listOf("https://app.test"), WebViewProviderStandIn.scripts(page.webView).single().originRules)
        assertThrows(IllegalArgumentException::class.java) { NativeUIProjection.install(page.webView, setOf("https://other.test")) }

        val navigated = ProjectionHarness()
        navigated.webView.loadUrl("https://localhost/")
        assertThrows(IllegalStateException::class.java) { NativeUIProjection.install(navigated.webView) }
    }

    @Test
    fun captureWritesTheNativeViewsPixelsInBothModes() {
        for (mode in CaptureMode.values()) {
            val page = ProjectionHarness()
            page.projection(captureMode = mode)
            val capture = page.prepare()
            val part = capture.getJSONArray("parts").getJSONObject(0)
            // The native view's 150 by 90 px at 60,90 appear here halved, as 75 by 45 at 30,45.
            // COMPOSITED adds a 6 px margin on every side, and anchorBounds gives the view's place
            // inside the part.
            val margin = if (mode == CaptureMode.VIEW) 0.0 else 6.0
            assertEquals(listOf(30 - margin, 45 - margin, 75 + 2 * margin, 45 + 2 * margin),
                listOf("x", "y", "width", "height").map { part.getDouble(it) })
            val anchor = part.getJSONObject("anchorBounds")
            assertEquals(listOf(margin, margin, 75.0, 45.0),
                listOf("x", "y", "width", "height").map { anchor.getDouble(it) })
            val file = snapshots(page).single()
            // The part's url points at the one snapshot file, whose centre pixel is the view's red
            // background.
            assertEquals(File(android.net.Uri.parse(part.getString("url")).path!!), file)
            val bitmap = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        }
        val page = ProjectionHarness()
        page.projection()
        // prepare answers with an empty object when no ids are sent, when the id is unknown, and
        // when the view is GONE.
        assertEquals(0, page.request("prepare", JSONObject().put("viewportWidth", 160)).length())
        assertEquals(0, page.request("prepare", JSONObject().put("ids", JSONArray().put("other"))
            .put("viewportWidth", 160).put("revision", 1)).length())
        page.nativeView.visibility = View.GONE
        assertEquals(0, page.prepare().length())
    }

    @Test
    fun toWebHidesTheNativeViewsBehindTheirCopy() {
        val view = ProjectionHarness()
        view.projection(captureMode = CaptureMode.VIEW)
        val viewCapture = view.prepare()
        view.tokenRequest("prepared", viewCapture)
        // In VIEW mode, cover after prepared shows the copy and hides the native view.
        assertTrue(view.tokenRequest("cover", viewCapture, JSONObject().put("parts", view.parts(viewCapture)))
            .getBoolean("shown"))
        assertEquals(View.INVISIBLE, view.nativeView.visibility)

        val composited = ProjectionHarness()
        composited.projection()
        val capture = composited.prepare()
        // A cover whose part is 5 px wider than captured is refused. An exact cover is shown,
        // hides the view and adds one overlay child, and painted removes it.
        assertFalse(composited.tokenRequest("cover", capture, JSONObject().put("parts", composited.parts(capture, grow = 5.0)))
            .getBoolean("shown"))
        assertTrue(composited.tokenRequest("cover", capture, JSONObject().put("parts", composited.parts(capture)))
            .getBoolean("shown"))
        assertEquals(View.INVISIBLE, composited.nativeView.visibility)
        assertEquals(1, overlayChildren(composited))
        composited.tokenRequest("painted", capture)
        assertEquals(0, overlayChildren(composited))
    }

    @Test
    fun backToNativeMovesTheViewWithItsCopyAndReleasesTheFiles() {
        val page = ProjectionHarness()
        page.projection()
        val capture = page.prepare()
        page.tokenRequest("cover", capture, JSONObject().put("parts", page.parts(capture)))
        page.tokenRequest("painted", capture)
        // Parts moved by 10,-5 CSS px translate the view by 20,-10 px. resume shows it again,
        // restored empties the overlay and release deletes the snapshot files.
        assertTrue(page.tokenRequest("restore", capture, JSONObject().put("parts", page.parts(capture, 10.0, -5.0)))
            .getBoolean("shown"))
        assertEquals(20f, page.nativeView.translationX)
        assertEquals(-10f, page.nativeView.translationY)
        assertEquals(0, page.request("resume").length())
        assertEquals(View.VISIBLE, page.nativeView.visibility)
        page.tokenRequest("restored", capture)
        assertEquals(0, overlayChildren(page))
        page.tokenRequest("release", capture)
        assertEquals(emptyList<File>(), snapshots(page))

        val placements = mutableListOf<JSONObject>()
        val handoff = ProjectionHarness()
        handoff.projection(captureMode = CaptureMode.VIEW, updatePlacement = { placements += it })
        val viewCapture = handoff.prepare()
        handoff.tokenRequest("prepared", viewCapture)
        handoff.tokenRequest("cover", viewCapture, JSONObject().put("parts", handoff.parts(viewCapture)))
        // With an updatePlacement callback, the placement sent with restore goes to the callback
        // and the view is not translated.
        val placement = JSONObject().put("frame", JSONObject().put("x", 30))
        handoff.tokenRequest("restore", viewCapture,
            JSONObject().put("parts", handoff.parts(viewCapture, 10.0)).put("placement", placement))
        assertEquals(listOf(placement.toString()), placements.map { it.toString() })
        assertEquals(0f, handoff.nativeView.translationX)
    }

    @Test
    fun pageStateRequestsAnswerAsTheProjectionStands() {
        val page = ProjectionHarness()
        val projection = page.projection(receiveListeners = ReceiveListeners(
            projection = ReceiveListeners.Projection(none = listOf("closed"))),
            readValues = { throw IllegalStateException("No values") })
        // Destination starts as native. A destination request sets it, and the plugin event listed
        // under none sets it to none.
        assertEquals("native", page.request("connect").getString("destination"))
        page.request("destination", JSONObject().put("destination", "web"))
        assertEquals("web", page.request("connect").getString("destination"))
        projection.receive("closed")
        assertEquals("none", page.request("connect").getString("destination"))

        // A visibility request switches between INVISIBLE and VISIBLE but leaves a view that the
        // host made GONE alone.
        page.request("visibility", JSONObject().put("visible", false))
        assertEquals(View.INVISIBLE, page.nativeView.visibility)
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.VISIBLE, page.nativeView.visibility)
        page.nativeView.visibility = View.GONE
        page.request("visibility", JSONObject().put("visible", false))
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.GONE, page.nativeView.visibility)

        assertEquals(0, page.request("change", JSONObject().put("captureOwner", "page")).length())
        // Without a gesture, track answers tracked false.
        assertFalse(page.request("track", JSONObject().put("viewportWidth", 160)).getBoolean("tracked"))
        assertEquals(0, page.request("reset").length())
        assertEquals("No values", page.send("values").getString(3))
    }

    @Test
    fun pluginEventsRouteByMatchAndReachCordovaPages() {
        val page = ProjectionHarness()
        // Only events whose mapId equals 1 count. 2 and missing data are ignored, and 1.0 matches
        // as a number. "both", listed under native and web, leaves the destination native. The
        // listed update event "changed" reaches the page as a notify call with its data, the third
        // notify by then.
        val projection = page.projection(runtime = Runtime.CORDOVA, receiveListeners = ReceiveListeners(
            update = listOf("changed"),
            projection = ReceiveListeners.Projection(native = listOf("shown", "both"), web = listOf("opened", "both")),
            match = mapOf("mapId" to 1)))
        projection.receive("opened", JSONObject().put("mapId", 2))
        projection.receive("opened")
        assertEquals("native", page.request("connect").getString("destination"))
        projection.receive("both", JSONObject().put("mapId", 1))
        assertEquals("native", page.request("connect").getString("destination"))
        projection.receive("opened", JSONObject().put("mapId", 1.0))
        assertEquals("web", page.request("connect").getString("destination"))
        projection.receive("changed", JSONObject().put("mapId", 1))
        page.idle()
        val notices = page.evaluations().filter { it.contains(".notify(...") }
        assertEquals(3, notices.size)
        assertTrue(notices.last().contains("[\"${page.id()}\",\"changed\",{\"mapId\":1}]"))

        val url = page.prepare().getJSONArray("parts").getJSONObject(0).getString("url")
        // For Cordova, the part url is a page-relative path under /__native_ui_engine__/<id>/ with
        // a file name ending in -0.png.
        assertTrue(url, url.matches(Regex("/__native_ui_engine__/${page.id()}/[0-9a-f-]+-0\\.png")))
    }

    @Test
    fun cordovaSnapshotsAreServedUntilClose() {
        val page = ProjectionHarness()
        val projection = page.projection(runtime = Runtime.CORDOVA)
        val path = page.prepare().getJSONArray("parts").getJSONObject(0).getString("url").removePrefix("/")
        // handleResource serves a snapshot with status 200 and Cache-Control no-store. A path that
        // climbs out with .. gets 404, any other path gets null so other handlers can take it, and
        // after close the snapshot gets 404. A Capacitor projection serves nothing.
        val served = projection.handleResource(path)!!
        assertEquals(200, served.statusCode)
        assertEquals("no-store", served.responseHeaders["Cache-Control"])
        assertEquals(Color.RED, BitmapFactory.decodeStream(served.data).getPixel(75, 45))
        assertEquals(404, projection.handleResource("__native_ui_engine__/${page.id()}/../x.png")!!.statusCode)
        assertNull(projection.handleResource("index.html"))
        projection.close()
        assertEquals(404, projection.handleResource(path)!!.statusCode)

        val capacitor = ProjectionHarness()
        val other = capacitor.projection()
        assertNull(other.handleResource("__native_ui_engine__/${capacitor.id()}/a-0.png"))
    }

    @Test
    fun hideWaitsForThePageAndShowLetsVisibilityReturn() {
        val page = ProjectionHarness()
        val projection = page.projection()
        val answers = mutableListOf<Boolean>()
        // hide makes the view INVISIBLE at once and asks the page. The "true" answer is passed on;
        // an unanswered second hide gives false after 5,000 ms. While hidden this way, visibility
        // requests cannot show the view until show() is called.
        projection.hide { answers += it }
        assertEquals(View.INVISIBLE, page.nativeView.visibility)
        WebViewProviderStandIn.evaluations(page.webView).last().callback!!.onReceiveValue("true")
        projection.hide { answers += it }
        page.idle(5_000)
        assertEquals(listOf(true, false), answers)
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.INVISIBLE, page.nativeView.visibility)
        projection.show()
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.VISIBLE, page.nativeView.visibility)
    }

    @Test
    fun closeRemovesTheScriptRoutingAndSnapshots() {
        val page = ProjectionHarness()
        val projection = page.projection(captureMode = CaptureMode.VIEW)
        val id = page.id()
        val capture = page.prepare()
        page.tokenRequest("prepared", capture)
        page.tokenRequest("cover", capture, JSONObject().put("parts", page.parts(capture)))
        assertEquals(View.INVISIBLE, page.nativeView.visibility)
        // close removes the script, shows the view, deletes the snapshots and ignores later
        // messages, so no reply comes.
        projection.close()
        assertEquals(emptyList<Any>(), WebViewProviderStandIn.scripts(page.webView))
        assertEquals(View.VISIBLE, page.nativeView.visibility)
        assertEquals(0, File(page.activity.cacheDir, "native-ui-engine/$id").listFiles().orEmpty().size)
        val replies = page.replies().size
        page.post("$id:page:99", "connect")
        page.idle(100)
        assertEquals(replies, page.replies().size)

        val none = ProjectionHarness()
        // A view the page hid, with destination none, stays INVISIBLE after close.
        val hidden = none.projection()
        none.request("visibility", JSONObject().put("visible", false))
        none.request("destination", JSONObject().put("destination", "none"))
        hidden.close()
        assertEquals(View.INVISIBLE, none.nativeView.visibility)
    }
}
