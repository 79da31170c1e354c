package io.github.miretia.engine.example

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import io.github.miretia.engine.NativeUIActivityLifecycle
import io.github.miretia.engine.NativeUIPixelFrame
import io.github.miretia.engine.NativeUIProjection
import io.github.miretia.engine.NativeUIScrollHosting
import org.json.JSONObject

/**
 * The host's part, as a Capacitor plugin does it: a native view hosted over the app's WebView and
 * projected into its page (example/index.html, served at https://localhost/ as a Capacitor app
 * serves its web assets), where the element #native stands for it.
 */
class ExampleActivity : Activity() {
    lateinit var webView: WebView
    lateinit var nativeView: TextView
    internal lateinit var hosting: NativeUIScrollHosting
    private lateinit var projection: NativeUIProjection
    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        nativeView = TextView(this).apply {
            text = "Native"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0, 90, 160))
            setOnClickListener { pluginEvent("changed", JSONObject().put("taps", ++taps)) }
        }
        hosting = NativeUIScrollHosting(webView, nativeView)
        val root = FrameLayout(this)
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // Where the page's #native element stands (left 20, top 40, 150 by 75 CSS px) until the
        // page places it.
        root.addView(hosting, FrameLayout.LayoutParams((150 * density).toInt(), (75 * density).toInt()).apply {
            leftMargin = (20 * density).toInt()
            topMargin = (40 * density).toInt()
        })
        setContentView(root)

        NativeUIProjection.install(webView)
        projection = NativeUIProjection(
            window, webView, "Example", "#native",
            receiveListeners = NativeUIProjection.ReceiveListeners(update = listOf("changed")),
            captureMode = NativeUIProjection.CaptureMode.VIEW,
            updatePlacement = { placement ->
                val frame = NativeUIPixelFrame.fromCss(placement.optJSONObject("frame"), density)
                val clip = NativeUIPixelFrame.fromCss(placement.optJSONObject("clip"), density)
                if (frame != null && clip != null) hosting.place(frame, clip)
            },
            view = { nativeView },
        )
        webView.loadUrl("https://localhost/")
    }

    /** The plugin's events reach the projection on the UI thread, from whichever thread they come. */
    fun pluginEvent(name: String, data: JSONObject) =
        NativeUIActivityLifecycle.runOnUiThread(this, {}) { projection.receive(name, data) }

    override fun onDestroy() {
        projection.close()
        super.onDestroy()
    }
}
