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
internal class ProjectionHarness(val origin: String = "https://localhost") {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    val webView = WebView(activity)
    val nativeView = View(activity).apply { setBackgroundColor(Color.RED) }
    private var requests = 0

    init {
        activity.setContentView(root)
        root.addView(webView, FrameLayout.LayoutParams(1080, 1920))
        root.addView(nativeView, FrameLayout.LayoutParams(300, 150).apply { leftMargin = 60; topMargin = 90 })
        idle()
    }

    fun idle(milliseconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    /** Idles the main looper, in 16 ms steps, until the condition holds. */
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
             from: String = origin, mainFrame: Boolean = true) =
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
}
