package io.github.miretia.engine

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import java.time.Duration
import org.chromium.support_lib_glue.WebViewProviderStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An Activity with a WebView and a native view over it, and the page's side of a projection. */
internal class ProjectionHarness private constructor(activity: Activity, hosted: Boolean) :
    PageDriver(activity, WebView(activity)) {
    constructor(hosted: Boolean = false) : this(Robolectric.buildActivity(Activity::class.java).setup().get(), hosted)

    val root = FrameLayout(activity)
    val nativeView = View(activity).apply { setBackgroundColor(Color.RED) }
    // With hosted, the native view stands in NativeUIScrollHosting, which carries its drags to the WebView.
    val hosting = if (hosted) NativeUIScrollHosting(webView, nativeView) else null

    init {
        activity.setContentView(root)
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        root.addView(hosting ?: nativeView, FrameLayout.LayoutParams(150, 90).apply { leftMargin = 60; topMargin = 90 })
        idle()
    }

    /** Installs the WebView and makes a projection of the native view for the element #native. */
    fun projection(
        captureMode: NativeUIProjection.CaptureMode = NativeUIProjection.CaptureMode.COMPOSITED,
        runtime: NativeUIProjection.Runtime = NativeUIProjection.Runtime.CAPACITOR,
        receiveListeners: NativeUIProjection.ReceiveListeners = NativeUIProjection.ReceiveListeners(),
        updatePlacement: ((JSONObject) -> Unit)? = null,
        readValues: (() -> JSONObject?)? = null,
    ): NativeUIProjection {
        NativeUIProjection.install(webView)
        return NativeUIProjection(activity.window, webView, "Example", "#native",
            receiveListeners = receiveListeners, captureMode = captureMode,
            updatePlacement = updatePlacement, runtime = runtime, readValues = readValues,
            view = { nativeView })
    }
}

/** The page's side of the projections of a WebView in an Activity. */
internal open class PageDriver(val activity: Activity, val webView: WebView) {
    private var requests = 0

    /**
     * Idles the main looper in 16 ms frames. Robolectric's windows have no surface and never draw,
     * so each frame plays the display's part and dispatches the window's draw.
     */
    fun idle(milliseconds: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        for (frame in 0 until milliseconds / 16) {
            looper.idleFor(Duration.ofMillis(16))
            activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        }
        looper.idleFor(Duration.ofMillis(milliseconds % 16))
    }

    /** Idles the main looper, frame by frame, until the condition holds. */
    fun until(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(2)
            idle(16)
        }
        check(condition()) { "Timed out" }
    }

    /** The projection id, read from the config that the document-start script starts. */
    fun id(): String = Regex("\"id\":\"(nativeUI[0-9a-f]+)\"")
        .find(WebViewProviderStandIn.scripts(webView).last().source)!!.groupValues[1]

    fun evaluations() = WebViewProviderStandIn.evaluations(webView).map { it.script }

    /** Every receive(id, key, value, error) call that the projection evaluated, as its arguments. */
    fun replies(): List<JSONArray> = evaluations().mapNotNull { script ->
        script.substringAfter(".receive(...", "").takeIf { it.isNotEmpty() }
            ?.let { JSONArray(it.substringBeforeLast(") }")) }
    }

    fun post(key: String, action: String, fields: JSONObject = JSONObject(),
             from: String = "https://localhost", mainFrame: Boolean = true) =
        WebViewProviderStandIn.postMessage(webView, "nativeUIEngine",
            JSONObject().put("key", key).put("request", fields.put("action", action)).toString(),
            from, mainFrame)

    /** Sends a request as the page runtime does and answers the projection's reply to it. */
    fun send(action: String, fields: JSONObject = JSONObject(), document: String = "page"): JSONArray {
        val key = "${id()}:$document:${++requests}"
        post(key, action, fields)
        until { replies().any { it.opt(1) == key } }
        return replies().last { it.opt(1) == key }
    }

    fun request(action: String, fields: JSONObject = JSONObject()) = send(action, fields).getJSONObject(2)

    /** A capture of the native view, for a 160 CSS px wide viewport. */
    fun prepare() = request("prepare", JSONObject().put("ids", JSONArray().put("view"))
        .put("viewportWidth", 160).put("revision", 1))

    /** The parts of a capture, moved by dx, dy CSS px, as cover and restore send them. */
    fun parts(capture: JSONObject, dx: Double = 0.0, dy: Double = 0.0, grow: Double = 0.0) =
        JSONArray().put(capture.getJSONArray("parts").getJSONObject(0).let { part ->
            JSONObject().put("ids", part.getJSONArray("ids")).put("x", part.getDouble("x") + dx)
                .put("y", part.getDouble("y") + dy).put("width", part.getDouble("width") + grow)
                .put("height", part.getDouble("height"))
        })

    fun tokenRequest(action: String, capture: JSONObject, fields: JSONObject = JSONObject()) =
        request(action, fields.put("token", capture.getString("token")).put("viewportWidth", 160))
}
