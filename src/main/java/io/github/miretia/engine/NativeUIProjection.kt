/*
 * Lets a page script in a WebView drive a native view through capture, cover, placement, reveal
 * and hiding, using JSON messages whose keys start with a random per-instance id. The constructor
 * must run on the main thread. It loads the bundled engine script, registers it to run at document
 * start in allowed origins and in the current page, and records this instance under its WebView.
 * The shared message listener set up by the companion then routes each message to
 * receive(JSONObject). Each action there changes shared state (the document id, captured views and
 * anchors per token, ready tokens, visibility and destination) and answers through reply, which
 * calls back into the page. Window drag and touch observers feed coverBeforeScroll and
 * restoreForContact, while hide, show and close suspend, resume or tear down the projection.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construct on the main thread; view supplies the one native view, which views() exposes under the
 * key "view", and updatePlacement may only be given together with CaptureMode.VIEW.
 */
class NativeUIProjection @JvmOverloads constructor(
    private val window: Window,
    private val webView: WebView,
    plugin: String,
    projectionSelector: String,
    private val receiveListeners: ReceiveListeners = ReceiveListeners(),
    allowedOrigins: Set<String>? = null,
    failedFallback: FailedFallback = FailedFallback.WEB,
    private val captureMode: CaptureMode = CaptureMode.COMPOSITED,
    private val canCapture: () -> Boolean = { true },
    private val beforeNativeReveal: () -> Unit = {},
    private val updatePlacement: ((JSONObject) -> Unit)? = null,
    private val runtime: Runtime = Runtime.CAPACITOR,
    captureDelayMs: Int = 50,
    values: Map<String, ValueBinding> = emptyMap(),
    private val readValues: (() -> JSONObject?)? = null,
    view: () -> View?,
) : AutoCloseable {
    // Selects the runtime name sent to the script and whether the Cordova-only paths apply: event
    // forwarding through notify, snapshot files served by handleResource, and file URL rewriting
    // in reply.
    enum class Runtime { CAPACITOR, CORDOVA }
    // Names the events that receive(eventName, data) forwards, routes an event to a destination
    // through the projection lists, and drops events whose data disagrees with any match entry.
    data class ReceiveListeners(
        val update: List<String> = emptyList(),
        val projection: Projection = Projection(),
        val match: Map<String, Any?> = emptyMap()
    ) {
        data class Projection(
            val native: List<String> = emptyList(),
            val web: List<String> = emptyList(),
            val none: List<String> = emptyList()
        )

        /**
         * Serializes these settings into the object sent to the script under "receiveListeners";
         * match values pass through JSONObject(Map) as they are.
         */
        internal fun configuration() = JSONObject()
            .put("update", JSONArray(update))
            .put("projection", JSONObject()
                .put("native", JSONArray(projection.native))
                .put("web", JSONArray(projection.web))
                .put("none", JSONArray(projection.none)))
            .put("match", JSONObject(match))
    }

    // Sent to the script under the same key as in the values map, and only when readValues is
    // given; the property field is omitted when it is null.
    data class ValueBinding(val property: String? = null) {
        internal fun configuration() = JSONObject().also { if (property != null) it.put("property", property) }
    }

    // VIEW enables placement handoff, waiting for the web copy to draw before covering, and
    // discarding view bitmaps after prepare, and it skips snapshots.restore; COMPOSITED covers
    // with image frames and retires the copy after the web draw on "painted".
    enum class CaptureMode { COMPOSITED, VIEW }
    // The value string is what the script receives as "failedFallback".
    enum class FailedFallback(val value: String) { WEB("web"), NATIVE("native") }
    // Origins resolve in this order: the explicit argument, then those already recorded for this
    // WebView by install, then the configured origins for Capacitor or the defaults otherwise;
    // install later requires a match with any recorded set.
    private val resolvedOrigins = allowedOrigins ?: origins[webView]
        ?: if (runtime == Runtime.CAPACITOR) {
            ProjectionOrigins.configured(webView.context)
        } else ProjectionOrigins.defaults
    // This JSON array literal is embedded in every evaluated script so it can be compared with
    // location.origin.
    private val originsJSON = JSONArray(resolvedOrigins).toString()
    private val sourceView = view
    // The id is "nativeUI" followed by the UUID with its dashes removed; it prefixes message keys,
    // resource paths and the snapshot directory, so separate instances on one WebView do not
    // collide.
    private val id = "nativeUI" + UUID.randomUUID().toString().replace("-", "")
    private val snapshotDirectory = File(webView.context.cacheDir, "native-ui-engine/$id")
    private val snapshots = NativeUISnapshots(snapshotDirectory)
    private val script: ScriptHandler
    private val stopInteraction: () -> Unit
    // Both rectangles are in WebView pixels: image is a captured part's whole image, and native is
    // where the view's anchor bounds sit inside that image.
    private data class Anchor(val native: RectF, val image: RectF)
    // Keyed first by token and then by view key, and filled only for ids that were selected at
    // prepare time.
    private val anchors = mutableMapOf<String, Map<String, Anchor>>()
    // Taken from the second colon-separated segment of each message key; a change drops all
    // per-document state in receive.
    private var documentID: String? = null
    private var destination = "native"
    // Written when exactly one projection list names an event; it takes precedence over
    // destination in connect, coverBeforeScroll and close.
    @Volatile private var notificationDestination: String? = null
    private var connected = false
    // Holds the "track" gesture with its viewport, offsets and ranges; dragScale converts WebView
    // pixels to page units, for example 1080 / 360 = 3.
    private var dragScroll: JSONObject? = null
    private var dragScale = 1f
    // Holds the views selected at prepare time for each token; later steps compare them by
    // identity with views() to detect a replaced view.
    private val captured = mutableMapOf<String, Map<String, View>>()
    // Set to true by cover, and set by restore to whether the restore succeeded; resume refuses to
    // run while it is false.
    private var restoreAccepted = true
    @Volatile private var closed = false
    // Holds the views this class made INVISIBLE, so that only those views, and only while they are
    // still INVISIBLE, are turned back to VISIBLE.
    private val hiddenByProjection = mutableSetOf<View>()
    // Receives the WebView, a predicate that says whether the wait still matters, and a callback
    // with the draw result; it is a var so it can be replaced.
    internal var awaitWebDraw: (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit =
        NativeUIWebReadiness::draw
    private var visible = true
    private var suspended = false
    // Every action that changes cover state increments this, so a pending web-draw wait in cover
    // can tell it has been superseded.
    private var coverGeneration = 0L
    // Holds the tokens whose web copy has drawn; latestReadyToken is the most recent one from
    // "prepared", and only that one can be precovered by a drag.
    private val webReadyTokens = mutableSetOf<String>()
    private var latestReadyToken: String? = null
    private var windowInteracting = false
    // Holds a token that coverBeforeScroll covered without the page asking; release then demands a
    // placement before revealing that token.
    private var unclaimedDragToken: String? = null
    // The callback from restoreForContact, which finishContact invokes once and then clears.
    private var pendingContact: ((Boolean) -> Unit)? = null
    var isProjecting = false
        private set

    init {
        // All state here is unsynchronized apart from the volatile fields, so construction and
        // message handling are tied to the main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
        require(updatePlacement == null || captureMode == CaptureMode.VIEW) {
            "Placement handoff requires VIEW capture mode"
        }
        require(projectionSelector.isNotBlank())
        require(captureDelayMs >= 0) { "captureDelayMs must be nonnegative" }
        // The config is inserted as JSON text into the start(...) call below, so every key here
        // becomes a start option for the script.
        val config = JSONObject()
            .put("runtime", if (runtime == Runtime.CORDOVA) "cordova" else "capacitor")
            .put("id", id)
            .put("plugin", plugin)
            .put("projectionSelector", projectionSelector)
            .put("captureDelayMs", captureDelayMs)
            .put("receiveListeners", receiveListeners.configuration())
            .put("failedFallback", failedFallback.value)
            .put("captureMode", if (captureMode == CaptureMode.VIEW) "view" else "composited")
        // Value bindings are only sent when there is a reader to answer the "values" action.
        readValues?.let { config.put("values", JSONObject(values.mapValues { (_, value) -> value.configuration() })) }
        updatePlacement?.let { config
            .put("placementHandoff", true)
            .put("nativeDragHandoff", true) }
        // The guard defines the runtime once per page; each instance then calls start with its own
        // config, so several projections share one runtime.
        val source = webView.context.assets.open("native-ui-engine.js")
            .bufferedReader().use { it.readText() }
            .let { "if (!globalThis.WebViewNativeUIEngineRuntime) { $it } " +
                "WebViewNativeUIEngineRuntime.start($config).catch(console.error);" }
        // This check runs before anything is registered, so a failure here leaves nothing to undo.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            throw UnsupportedOperationException("WebView document-start scripts are required")
        }
        // Shares one message channel per WebView and throws if it was already installed with
        // different origins.
        install(webView, resolvedOrigins)
        // install guarantees the map entry; a weak reference lets the listener route messages
        // without keeping this instance alive.
        registrations.getValue(webView)[id] = WeakReference(this)
        var installed: ScriptHandler? = null
        try {
            val created = WebViewCompat.addDocumentStartJavaScript(webView, source, resolvedOrigins)
            installed = created
            // The document-start script only covers later navigations, so run it in the current page too.
            evaluate(source)
            script = created
        } catch (failure: Exception) {
            installed?.remove()
            registrations[webView]?.remove(id)
            snapshots.close()
            throw failure
        }
        // Interaction reports from the snapshot store go to the page with a null key, as
        // unsolicited notifications.
        val stopCapture = snapshots.observeInteractions(window) {
            reply(null, it, null)
        }
        // Drags go to coverBeforeScroll, touches go to restoreForContact, and the last lambda
        // keeps the flag that resetSnapshots passes back to the snapshot store.
        val stopHosting = NativeUIWindowInteraction.observe(
            window,
            ::coverBeforeScroll,
            ::restoreForContact,
        ) { windowInteracting = it }
        stopInteraction = { stopHosting(); stopCapture() }
    }

    // isProjecting is always cleared, but the host hook only runs in VIEW mode while the
    // projection is shown and not suspended.
    private fun prepareNativeReveal() {
        isProjecting = false
        if (captureMode == CaptureMode.VIEW && !suspended && visible) {
            beforeNativeReveal()
        }
    }

    fun receive(eventName: String, data: JSONObject? = null) {
        // One mismatched key drops the event, and numbers compare as doubles; for example match
        // {"tab": 2} accepts data {"tab": 2.0}, and a missing key matches only an expected null.
        if (receiveListeners.match.any { (key, expected) ->
            val actual = data?.opt(key)
            if (actual is Number && expected is Number) actual.toDouble() != expected.toDouble()
            else actual != expected
        }) return
        val routed = listOf(
            "native" to receiveListeners.projection.native,
            "web" to receiveListeners.projection.web,
            "none" to receiveListeners.projection.none)
            .filter { eventName in it.second }
        // The destination changes only when exactly one list names the event; zero or several
        // matches leave it unchanged.
        if (routed.size == 1) notificationDestination = routed.single().first
        // Only Cordova forwards events into the page; the post moves the call onto the main
        // looper, and the closed check there drops events that arrive after close.
        if (runtime == Runtime.CORDOVA &&
            (routed.isNotEmpty() || eventName in receiveListeners.update)) {
            val arguments = JSONArray()
                .put(id)
                .put(eventName)
                .put(data ?: JSONObject())
                .toString()
            webView.post {
                if (!closed) evaluate(
                    "globalThis.WebViewNativeUIEngineRuntime?.notify(..." + arguments + ")"
                )
            }
        }
    }

    // Runs the script only in pages whose origin is allowed.
    private fun evaluate(source: String, callback: ValueCallback<String>? = null) {
        // The callback receives the script's result as JSON text; when the origin is not allowed,
        // the guarded block does not run.
        webView.evaluateJavascript(
            "if (${originsJSON}.includes(location.origin)) { $source }", callback
        )
    }

    // Returns an empty map when the supplier returns null, so every later identity check against
    // it fails.
    private fun views(): Map<String, View> = sourceView()?.let { mapOf("view" to it) }.orEmpty()

    fun handleResource(path: String): WebResourceResponse? {
        // reply rewrites snapshot file URLs into this prefix, and only Cordova requests with it
        // are served here; null lets the caller handle any other path.
        val prefix = "__native_ui_engine__/$id/"
        if (runtime != Runtime.CORDOVA || !path.startsWith(prefix)) return null
        // The pattern admits no slash, so only files directly inside the snapshot directory can be
        // opened; a closed instance, a bad name or a missing file gets an empty 404.
        val stream = if (!closed && path.removePrefix(prefix).matches(
                Regex("[a-fA-F0-9-]+-[0-9]+\\.png")
            )
        ) {
            try {
                FileInputStream(File(snapshotDirectory, path.removePrefix(prefix)))
            } catch (error: IOException) {
                null
            }
        } else null
        // no-store makes the page fetch each snapshot file again instead of showing a cached
        // image.
        return if (stream != null) WebResourceResponse(
            "image/png",
            null,
            200,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            stream
        )
        else WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }

    // Covers the native views with their web copy before a drag starts scrolling the page.
    internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
        // Requires the drag to be in this WebView or in none, the projection to be open, shown and
        // routed to native, VIEW mode with placement handoff, and no cover already in place.
        if (drag.nativeWebView != null && drag.nativeWebView !== webView ||
            closed || suspended || !visible || destination != "native" ||
            notificationDestination?.let { it != "native" } == true ||
            captureMode != CaptureMode.VIEW || updatePlacement == null || isProjecting
        ) return
        // Only the latest token whose web copy has drawn can be precovered, and only if that token
        // is not already hiding the views.
        val token = latestReadyToken ?: return
        if (token !in webReadyTokens || snapshots.hidesNativeViews(token)) return
        val scroll = dragScroll ?: return
        val rectangle = scroll.optJSONObject("viewport") ?: return
        // Converts the down point to page units; for example, a WebView at screen x 100 with downX
        // 400 and dragScale 2 gives x 150, which must lie in the WebView and in the tracked
        // viewport.
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        val x = (drag.downX - location[0]) / dragScale
        val y = (drag.downY - location[1]) / dragScale
        if (x < 0f || y < 0f || x >= webView.width / dragScale ||
            y >= webView.height / dragScale ||
            !(x >= rectangle.optDouble("x") &&
                y >= rectangle.optDouble("y") &&
                x < rectangle.optDouble("x") + rectangle.optDouble("width") &&
                y < rectangle.optDouble("y") + rectangle.optDouble("height"))
        ) return
        // The dominant axis decides, and a drag the page cannot scroll is left alone; for example
        // rangeY 500 with offsetY 500 leaves remaining 0, so a negative dy returns.
        val vertical = abs(drag.dy) > abs(drag.dx)
        val direction = if (vertical) drag.dy else drag.dx
        val offset = scroll.optDouble(if (vertical) "offsetY" else "offsetX")
        val remaining = scroll.optDouble(if (vertical) "rangeY" else "rangeX") - offset
        if (!offset.isFinite() || !remaining.isFinite() ||
            offset < 0.0 || remaining < 0.0 || direction > 0f && offset <= 0.0 ||
            direction < 0f && remaining <= 0.0
        ) return
        // The captured views must still be current, shown and laid out; placement relies on
        // translation, so no scale or rotation may apply to them or to the WebView's ancestors.
        val parts = captured[token] ?: return
        val views = views()
        if (parts.isEmpty() || parts.any { (key, view) ->
                views[key] !== view || !view.isShown || view.isLayoutRequested
            } || !canCapture() || !webView.translationOnly() ||
            !parts.values.all { it.translationOnly() }
        ) return
        // Each view must still match the size recorded for it at prepare to within 0.1 pixel,
        // otherwise the image would not line up with the view.
        if (parts.entries.any { (key, view) ->
            anchors[token]?.get(key)?.native.let {
                it == null || abs(it.width() - view.width) >= .1f ||
                    abs(it.height() - view.height) >= .1f
            }
        }) return
        // The lambda runs only for drags outside any WebView, so a drag that starts on the native
        // view itself is left to that view.
        val touchesNativeView = {
            val insideLocation = IntArray(2)
            parts.values.any { view ->
                view.getLocationOnScreen(insideLocation)
                drag.downX >= insideLocation[0] &&
                    drag.downX < insideLocation[0] + view.width &&
                    drag.downY >= insideLocation[1] &&
                    drag.downY < insideLocation[1] + view.height
            }
        }
        if (drag.nativeWebView == null && touchesNativeView()) return
        // When the cover succeeds, the token is remembered as unclaimed and the page is told,
        // through a null key, that it is active and precovered.
        if (!snapshots.coverView(token, window, webView, parts.values.distinct())) return
        isProjecting = true
        unclaimedDragToken = token
        reply(null, JSONObject().put("active", true).put("precovered", token), null)
    }

    // True when neither the view nor any ancestor is scaled or rotated.
    private fun View.translationOnly() =
        generateSequence(this) { it.parent as? View }.all {
            it.scaleX == 1f &&
                it.scaleY == 1f &&
                it.rotation == 0f &&
                it.rotationX == 0f &&
                it.rotationY == 0f
        }

    // Returns true only when it takes the touch and will invoke the callback exactly once; that
    // requires an active cover routed to native, views owned as NativeUIScrollHosting.owns
    // reports, and a touch inside the WebView.
    internal fun restoreForContact(event: MotionEvent, callback: (Boolean) -> Unit): Boolean {
        if (closed || suspended || !visible || !isProjecting || destination != "native" ||
            !views().values.all { NativeUIScrollHosting.owns(it, webView) }
        ) return false
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        if (event.rawX < location[0] || event.rawY < location[1] ||
            event.rawX >= location[0] + webView.width ||
            event.rawY >= location[1] + webView.height) return false
        val token = captured.keys.firstOrNull(snapshots::hidesNativeViews) ?: return false
        pendingContact = callback
        // Stops any fling before the page is asked to make contact.
        webView.flingScroll(0, 0)
        val arguments = JSONArray().put(id).put(token)
        evaluate(
            "globalThis.WebViewNativeUIEngineRuntime?.contact(..." + arguments + ")"
        ) { if (it != "true" && pendingContact === callback) finishContact(true) }
        // If no native draw finishes the contact within 900 ms, the callback gets false.
        webView.postDelayed({
            if (pendingContact === callback) finishContact(false)
        }, 900)
        return true
    }

    private fun finishContact(changed: Boolean) {
        // The field is cleared before the callback is invoked, so a callback that re-enters cannot
        // be run twice.
        val callback = pendingContact
        pendingContact = null
        callback?.invoke(changed)
    }

    private fun resetSnapshots() {
        latestReadyToken = null
        unclaimedDragToken = null
        snapshots.reset()
        // Reapplies the current window interaction state after the reset.
        snapshots.interaction(windowInteracting)
    }

    // Gives the view's rectangle relative to the WebView's top-left corner in window pixels; for
    // example, a 200x50 view at (40,300) with the WebView at (0,100) gives (40,200,240,250).
    private fun frame(view: View): RectF {
        val viewLocation = IntArray(2); val webLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        webView.getLocationInWindow(webLocation)
        return RectF((viewLocation[0] - webLocation[0]).toFloat(),
            (viewLocation[1] - webLocation[1]).toFloat(),
            (viewLocation[0] - webLocation[0] + view.width).toFloat(),
            (viewLocation[1] - webLocation[1] + view.height).toFloat())
    }

    private fun receive(message: JSONObject) {
        if (closed) return
        val key = message.optString("key")
        // Messages for other instances on the same WebView are ignored.
        if (!key.startsWith("${id}:")) return
        val currentDocumentID = key.split(":").getOrNull(1)
        // The first message and every new page document drop all per-document state; incrementing
        // the generation also cancels pending cover waits.
        if (documentID != currentDocumentID) {
            coverGeneration += 1
            prepareNativeReveal()
            resetSnapshots()
            webReadyTokens.clear()
            captured.clear()
            anchors.clear()
            documentID = currentDocumentID
        }
        val request = message.optJSONObject("request") ?: return
        val token = request.optString("token")
        // Replies only while the document that sent the request is still current, so late
        // callbacks from an old document are dropped.
        fun complete(value: JSONObject = JSONObject()) {
            if (!closed && documentID == currentDocumentID) reply(key, value, null)
        }
        // Returns true when no placement is requested; otherwise it calls updatePlacement only
        // while the token's hidden views are still current, and on false the action stops, with
        // any error already sent or, when closed or hidden, no reply at all.
        fun applyPlacement(request: JSONObject, token: String, key: String): Boolean {
            if (closed || suspended || !visible) return false
            val placement = request.optJSONObject("placement") ?: return true
            val selected = captured[token]
            val current = views()
            if (snapshots.hidesNativeViews(token) && !selected.isNullOrEmpty() &&
                selected.none { (id, view) -> current[id] !== view }) {
                return try {
                    updatePlacement?.invoke(placement)
                    !closed && !suspended && visible
                } catch (error: Exception) {
                    reply(key, JSONObject(), error.message ?: "Native placement update failed")
                    false
                }
            }
            reply(key, JSONObject(), "Native placement token is no longer active")
            return false
        }
        // True when this token currently hides exactly the views that views() still returns.
        fun ownsHiddenToken(token: String): Boolean {
            val selected = captured[token] ?: return false
            val current = views()
            return snapshots.hidesNativeViews(token) && selected.isNotEmpty() &&
                selected.all { (id, view) -> current[id] === view }
        }
        // A successful cover claims the token, so a drag precover no longer counts as unclaimed.
        fun coverView(token: String, selected: Map<String, View>): Boolean {
            val shown = snapshots.coverView(token, window, webView, selected.values.distinct())
            if (shown) {
                isProjecting = true
                unclaimedDragToken = null
            }
            return shown
        }
        when (request.optString("action")) {
            "prepare" -> {
                // A missing ids array becomes an empty list; every id must resolve in views(), so
                // for example ["view","other"] yields one match for two ids and gets an empty
                // reply.
                val selectedIDs = request.optJSONArray("ids").let { array ->
                    List(array?.length() ?: 0) { array!!.optString(it) }
                }
                val selections = views().filterKeys { it in selectedIDs }
                if (!visible || !canCapture() || selectedIDs.isEmpty() ||
                    selections.size != selectedIDs.size) {
                    return complete()
                }
                // Tells the snapshot step whether scrolling must stop first, which applies when
                // the WebView hosts one of the selected views.
                request.put(
                    "stopScrollBeforeCapture",
                    selections.values.any { NativeUIScrollHosting.owns(it, webView) }
                )
                // The frame supplier returns an empty map once a view was replaced, hidden or is
                // awaiting layout; the view map supplier is passed only in VIEW mode.
                snapshots.prepareContact(request, window, webView, {
                    val selectedParts = views()
                    if (!visible || !canCapture() || selections.any { (id, view) ->
                        selectedParts[id] !== view ||
                            !view.isShown ||
                            view.isLayoutRequested
                    }) {
                        emptyMap()
                    } else {
                        selections.mapValues { (_, view) -> frame(view) }
                    }
                }, { selections.values.toList() },
                    if (captureMode == CaptureMode.VIEW) ({ selections }) else null
                ) { result ->
                    val resultToken = result.optString("token").takeIf { it.isNotEmpty() }
                    // With scale 1080 / 360 = 3, a part at x 10, y 20, width 100, height 50 gets
                    // image (30,60,330,210), and anchorBounds x 5, y 5, width 40, height 20 give
                    // native (45,75,165,135).
                    if (resultToken != null) {
                        captured[resultToken] = selections
                        val scale = (webView.width / request.optDouble("viewportWidth")).toFloat()
                        val parts = result.optJSONArray("parts") ?: JSONArray()
                        val entries = mutableMapOf<String, Anchor>()
                        for (index in 0 until parts.length()) {
                            val part = parts.getJSONObject(index)
                            val x = part.getDouble("x").toFloat() * scale
                            val y = part.getDouble("y").toFloat() * scale
                            val image = RectF(x, y, part.getDouble("width").toFloat() * scale + x,
                                part.getDouble("height").toFloat() * scale + y)
                            val ids = part.getJSONArray("ids")
                            for (i in 0 until ids.length()) {
                                val partID = ids.getString(i)
                                if (selections.containsKey(partID)) {
                                    val anchor = part.getJSONObject("anchorBounds")
                                    entries[partID] = Anchor(RectF(
                                        anchor.getDouble("x").toFloat() * scale + x,
                                        y + anchor.getDouble("y").toFloat() * scale,
                                        (anchor.getDouble("x") + anchor.getDouble("width")).toFloat() * scale + x,
                                        y + (anchor.getDouble("y") + anchor.getDouble("height")).toFloat() * scale
                                    ), image)
                                }
                            }
                        }
                        // In VIEW mode the bitmaps are dropped once the anchors are recorded; the
                        // result is forwarded to the page whether or not it carries a token.
                        anchors[resultToken] = entries
                        if (captureMode == CaptureMode.VIEW) {
                            snapshots.discardViewBitmaps(resultToken)
                        }
                    }
                    complete(result)
                }
            }
            "values" -> try {
                // Without a reader the page receives an empty values object; an exception thrown
                // by the reader becomes an error reply.
                complete(JSONObject().put(
                    "values", readValues?.invoke() ?: JSONObject()
                ))
            } catch (error: Exception) {
                reply(key, JSONObject(), error.message ?: "Cannot read native values")
            }
            "cover" -> {
                // Captures the new generation, so any later action makes this cover's pending wait
                // stale.
                coverGeneration += 1
                val generation = coverGeneration
                val parts = captured[token].orEmpty()
                val current = views()
                val canShow = visible && canCapture() &&
                    parts.isNotEmpty() && parts.all { current[it.key] === it.value }
                // When the request has "parts" that cannot be turned into frames, the cover is
                // refused.
                val imageParts = if (request.has("parts"))
                    snapshots.projectionFrames(request, webView) else null
                if (request.has("parts") && imageParts == null) {
                    return complete(JSONObject().put("shown", false))
                }
                restoreAccepted = true
                // In VIEW mode, a token whose web copy has already drawn is covered at once;
                // otherwise the cover waits for a draw and checks stillCurrent again before
                // covering.
                if (captureMode == CaptureMode.VIEW && canShow) {
                    if (token in webReadyTokens) {
                        complete(JSONObject().put(
                            "shown", coverView(token, parts)
                        ))
                    } else {
                        val stillCurrent = {
                            !closed &&
                                generation == coverGeneration &&
                                !suspended &&
                                visible &&
                                captured[token] == parts &&
                                parts.all { (id, view) -> views()[id] === view } &&
                                canCapture()
                        }
                        awaitWebDraw(webView, stillCurrent) { ready ->
                            val accepted = ready && stillCurrent()
                            if (accepted) webReadyTokens += token
                            complete(JSONObject().put(
                                "shown",
                                accepted && coverView(token, parts)
                            ))
                        }
                    }
                } else complete(JSONObject().put(
                    "shown", canShow && snapshots.cover(
                        token, window, webView, parts.values.distinct(),
                        true, frames = imageParts
                    )
                ))
            }
            "resume" -> {
                coverGeneration += 1
                // A resume after a failed restore, or while suspended, replies with an error
                // instead of revealing the views.
                val ready = restoreAccepted && !suspended
                if (!ready) return reply(key, JSONObject(),
                    "Native UI geometry changed or hidden")
                prepareNativeReveal()
                snapshots.restoreViews()
                snapshots.finishCovering()
                // The reply waits until the window has drawn the native views again.
                afterNativeDraw({ complete() }) { reply(key, JSONObject(),
                    "Native UI did not draw") }
            }
            "restore" -> {
                coverGeneration += 1
                // Starts as false, so any early return below makes a later resume refuse.
                restoreAccepted = false
                if (suspended || !visible) return complete(JSONObject().put("shown", false))
                val frames = snapshots.projectionFrames(request, webView)
                    ?: return complete(JSONObject().put("shown", false))
                if (!applyPlacement(request, token, key)) return
                prepareNativeReveal()
                val parts = views()
                // Every frame must belong to a captured, current view with an anchor, and sizes
                // must match to within 0.1 pixel, otherwise shown is false.
                frames.forEach { (id, finalFrame) ->
                    val view = parts[id]
                    val anchor = anchors[token]?.get(id)
                    if (view == null || captured[token]?.get(id) !== view ||
                        anchor == null) {
                        return complete(JSONObject().put("shown", false))
                    }
                    val old = frame(view)
                    if (abs(old.width() - anchor.native.width()) >= .1f ||
                        abs(old.height() - anchor.native.height()) >= .1f ||
                        abs(finalFrame.width() - anchor.image.width()) >= .1f ||
                        abs(finalFrame.height() - anchor.image.height()) >= .1f) {
                        return complete(JSONObject().put("shown", false))
                    }
                }
                // Without placement handoff, translation puts the view at the frame plus the
                // anchor's offset; for example native.left 45, image.left 30, frame left 100 and
                // old left 45 add 70, which puts it at 115.
                if (updatePlacement == null || request.optJSONObject("placement") == null) {
                    frames.forEach { (id, finalFrame) ->
                        val view = parts.getValue(id)
                        val old = frame(view)
                        val anchor = anchors.getValue(token).getValue(id)
                        view.translationX += anchor.native.left + finalFrame.left -
                            anchor.image.left - old.left
                        view.translationY += anchor.native.top + finalFrame.top -
                            anchor.image.top - old.top
                    }
                }
                // VIEW mode accepts without snapshots.restore; otherwise the restore result
                // decides whether a later resume may proceed.
                restoreAccepted = captureMode == CaptureMode.VIEW || snapshots.restore(
                    token, window, webView, frames
                )
                complete(JSONObject().put("shown", restoreAccepted))
            }
            "visibility" -> {
                coverGeneration += 1
                // A suspended projection stays invisible whatever the request asks for.
                visible = request.optBoolean("visible") && !suspended
                if (visible) {
                    // If the placement fails, the views hidden by this class stay hidden.
                    if (!applyPlacement(request, token, key)) return
                    prepareNativeReveal()
                    snapshots.restoreViews()
                } else {
                    isProjecting = false
                    snapshots.dismiss()
                }
                if (visible) {
                    hiddenByProjection.forEach {
                        if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE
                    }
                    hiddenByProjection.clear()
                } else views().values.filter {
                    it.visibility == View.VISIBLE
                }.forEach {
                    hiddenByProjection += it
                    it.visibility = View.INVISIBLE
                }
                complete()
            }
            "change" -> {
                // optString would return an empty string for a missing owner, so null is passed
                // unless the request has one.
                snapshots.invalidateAcquisitions(
                    request.optString("captureOwner").takeIf {
                        request.has("captureOwner")
                    },
                    request.optBoolean("retainPending")
                )
                complete()
            }
            "painted" -> {
                if (captureMode == CaptureMode.VIEW) {
                    complete()
                } else {
                    // Composited mode replies only after the web image has drawn, and reports an
                    // error otherwise.
                    snapshots.retireCopyAfterWebDraw(token, webView) { ready ->
                        if (ready) complete() else reply(
                            key, JSONObject(), "Web image did not draw"
                        )
                    }
                }
            }
            "prepared" -> {
                // Waits while the token is still captured and shown; only a successful draw marks
                // it ready, and the reply is sent either way.
                awaitWebDraw(webView, {
                    !closed &&
                        !suspended &&
                        visible &&
                        captured.containsKey(token) }) {
                    if (it) {
                        webReadyTokens += token
                        latestReadyToken = token
                    }
                    complete()
                }
            }
            "restored" -> {
                snapshots.retireCopy(token, false)
                complete()
            }
            "destination" -> {
                // Values outside these three are ignored, but the request still gets a reply.
                request.optString("destination").takeIf {
                    it in setOf("native", "web", "none")
                }?.let {
                    destination = it
                    connected = true
                }
                complete()
            }
            "track" -> {
                val width = request.optDouble("viewportWidth")
                // The gesture is kept only for a positive, finite viewport width, which also sets
                // dragScale; the reply always says tracked is false.
                dragScroll = if (width.isFinite() && width > 0)
                    request.optJSONObject("gesture") else null
                if (dragScroll != null) dragScale = (webView.width / width).toFloat()
                complete(JSONObject().put("tracked", false))
            }
            "connect" -> {
                if (!connected) {
                    // The first connect picks native if any view is VISIBLE and none otherwise; a
                    // notification destination wins in the reply.
                    destination = if (views().values.any { it.visibility == View.VISIBLE }) {
                        "native"
                    } else "none"
                    connected = true
                }
                complete(JSONObject().put("destination", notificationDestination ?: destination))
            }
            "reset" -> {
                coverGeneration += 1
                // While hidden or suspended the reset skips placement; a failed placement skips
                // the reset, and in that case applyPlacement has already handled any reply.
                if (suspended || !visible ||
                    applyPlacement(request, token, key)) {
                    prepareNativeReveal()
                    resetSnapshots()
                    webReadyTokens.clear()
                    captured.clear()
                    anchors.clear()
                    complete()
                }
            }
            "release" -> {
                // Revealing applies only when this token hides the current views; a drag precover
                // not yet claimed must first get a placement from the page.
                val revealing = ownsHiddenToken(token)
                if (revealing) {
                    if (unclaimedDragToken == token &&
                        request.optJSONObject("placement") == null) {
                        return complete(JSONObject().put("requiresPlacement", true))
                    }
                    if (!applyPlacement(request, token, key)) {
                        return
                    }
                    prepareNativeReveal()
                }
                // All state for the token is dropped whether or not it was revealing.
                if (unclaimedDragToken == token) unclaimedDragToken = null
                snapshots.release(token)
                webReadyTokens.remove(token)
                if (latestReadyToken == token) latestReadyToken = null
                captured.remove(token)
                anchors.remove(token)
                if (revealing) afterNativeDraw({ complete() }) { reply(
                    key, JSONObject(), "Native UI did not draw"
                ) } else complete()
            }
            else -> complete()
        }
    }

    // Calls complete once the window has drawn again, or failed after a short timeout.
    private fun afterNativeDraw(complete: () -> Unit, failed: () -> Unit) {
        // done lets only the first of the draw path and the 250 ms timeout act.
        val decor = window.decorView
        val observer = decor.viewTreeObserver
        var done = false
        lateinit var listener: ViewTreeObserver.OnDrawListener
        val finish = Runnable {
            if (!done) {
                done = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                complete()
                if (!closed && visible && !suspended && !isProjecting) {
                    finishContact(true)
                }
            }
        }
        // ViewTreeObserver does not allow removing an OnDrawListener during dispatch, so finish is
        // posted past the current frame instead of running here.
        listener = ViewTreeObserver.OnDrawListener {
            decor.postOnAnimation { decor.post(finish) }
        }
        observer.addOnDrawListener(listener)
        // Forces a draw so the listener fires even when nothing else is invalidated.
        decor.invalidate()
        decor.postDelayed({
            if (!done) {
                done = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                failed()
                finishContact(false)
            }
        }, 250)
    }

    private fun reply(key: String?, value: JSONObject, error: String?) {
        if (closed) return
        if (runtime == Runtime.CORDOVA) {
            // Cordova pages receive snapshot file URLs as the path served by handleResource,
            // keeping only the last segment of the file URL.
            value.optJSONArray("parts")?.let { parts ->
                repeat(parts.length()) { index ->
                    val part = parts.getJSONObject(index)
                    val uri = Uri.parse(part.optString("url"))
                    if (uri.scheme == "file") part.put(
                        "url",
                        "/__native_ui_engine__/$id/${uri.lastPathSegment}"
                    )
                }
            }
        }
        // Arguments are spread as id, key or null, value, and error or null; a null key marks an
        // unsolicited notification.
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.receive(..." +
            JSONArray().put(id).put(key ?: JSONObject.NULL)
                .put(value).put(error ?: JSONObject.NULL) + ")")
    }

    fun hide(callback: (Boolean) -> Unit = {}) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Marks the projection suspended and routed to none, drops ready tokens and hides VISIBLE
        // views, recording them for later restoration.
        coverGeneration += 1
        isProjecting = false
        suspended = true
        visible = false
        destination = "none"
        notificationDestination = "none"
        connected = true
        snapshots.dismiss()
        webReadyTokens.clear()
        views().values.filter { it.visibility == View.VISIBLE }.forEach {
            hiddenByProjection += it
            it.visibility = View.INVISIBLE
        }
        var done = false
        // The callback runs once: with the page's result, or with false after 5 seconds; an origin
        // that is not allowed yields a result other than "true".
        val pause = Runnable { if (!done) { done = true; callback(false) } }
        webView.postDelayed(pause, 5_000)
        evaluate(
            "globalThis.WebViewNativeUIEngineRuntime?.hide('$id') === true"
        ) {
            if (!done) {
                done = true
                webView.removeCallbacks(pause)
                callback(it == "true")
            }
        }
    }

    fun show() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // visible is left unchanged here and changes again only through a "visibility" request.
        suspended = false
        destination = "native"
        notificationDestination = "native"
        connected = true
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.show('$id')")
    }

    override fun close() {
        // Runs before the closed check, so a pending contact callback gets false even on a
        // repeated close.
        finishContact(false)
        if (closed) return
        closed = true
        isProjecting = false
        coverGeneration += 1
        stopInteraction()
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.stop('$id')")
        script.remove()
        registrations[webView]?.remove(id)
        val finalDestination = notificationDestination ?: destination
        // When the final destination is none, the current visibilities are saved before the
        // snapshot store closes and reapplied afterwards; otherwise views hidden by this class are
        // made visible again.
        val finalVisibilities = if (finalDestination == "none") {
            LinkedHashMap<View, Int>().apply {
                (views().values + hiddenByProjection + captured.values.flatMap { it.values })
                    .forEach { put(it, it.visibility) }
            }
        } else emptyMap()
        snapshots.close()
        webReadyTokens.clear()
        captured.clear(); anchors.clear()
        if (finalDestination == "none") {
            finalVisibilities.forEach { (view, visibility) -> view.visibility = visibility }
        } else hiddenByProjection.forEach {
            if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE
        }
        hiddenByProjection.clear()
    }

    companion object {
        /**
         * Both maps are weakly keyed by WebView; registrations maps instance ids to weak
         * references for message routing.
         */
        private val registrations = WeakHashMap<WebView, MutableMap<String, WeakReference<NativeUIProjection>>>()
        private val origins = WeakHashMap<WebView, Set<String>>()

        /**
         * Uses the origins already recorded for this WebView, or the configured ones if none are
         * recorded.
         */
        @JvmStatic fun install(webView: WebView) = install(webView, null)

        @JvmStatic fun install(webView: WebView, allowedOrigins: Set<String>?) {
            check(Looper.myLooper() == Looper.getMainLooper())
            // A second install on the same WebView only checks that the origins are the same and
            // returns.
            val nextOrigins = allowedOrigins ?: origins[webView] ?: ProjectionOrigins.configured(webView.context)
            if (webView in registrations) {
                require(origins[webView] == nextOrigins) {
                    "Native UI channel origins cannot change"
                }
                return
            }
            // Installing must happen before the WebView navigates, while its URL is null or
            // about:blank.
            check(webView.url == null || webView.url == "about:blank") {
                "Install NativeUIProjection during plugin load, before WebView navigation"
            }
            // The same owners map is stored in registrations, so instances added later by
            // constructors are seen by this listener.
            val owners = mutableMapOf<String, WeakReference<NativeUIProjection>>()
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                throw UnsupportedOperationException("WebView message listeners are required")
            }
            // Messages are routed to the projection whose id prefixes the message key.
            WebViewCompat.addWebMessageListener(
                webView, "nativeUIEngine", nextOrigins
            ) { _, message, _, mainFrame, _ ->
                if (!mainFrame) return@addWebMessageListener
                // Messages from subframes and messages that are not valid JSON are ignored; the
                // text before the first colon of the key selects the instance, and closed
                // instances are skipped.
                val payload = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                    ?: return@addWebMessageListener
                owners[payload.optString("key").substringBefore(":")]?.get()
                    ?.takeUnless { it.closed }?.receive(payload)
            }
            registrations[webView] = owners
            // Stores a copy of the origin set, which later installs and constructors compare
            // against or reuse.
            origins[webView] = nextOrigins.toSet()
        }
    }
}
