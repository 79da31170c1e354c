/*
 * Captures rectangular regions of a window, either with PixelCopy or by drawing given source views
 * into one mosaic bitmap. Each region is cropped and written to a PNG in the given directory, and
 * the caller gets back a token plus part geometry scaled to layout pixels. A token can later be
 * shown as ImageViews on the decor view's overlay while the matching native views are made
 * invisible; the overlay is retired after the web content draws or after a timeout. Most entry
 * points assert the main looper, and cropping and encoding run on background executors that post
 * their results back before shared state is touched. A generation counter and an epoch counter
 * invalidate in-flight captures, and per-owner acquisitions let a capture proceed while a touch is
 * settling.
 */
package io.github.miretia.engine

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the PNG files and bitmaps it creates. They are freed through release, reset or close, and a
 * bitmap shared between a capture token and the view cache is freed only when neither still refers
 * to it.
 */
internal class NativeUISnapshots(private val directory: File) : AutoCloseable {
  private var closed = false
  /**
   * Bumped on layout change, touch change, hide and dismiss. A capture started without an
   * acquisition is abandoned once this differs from the value it saw at start.
   */
  private var generation = 0L
  /**
   * True while a touch is in progress. Captures without an acquisition are refused or abandoned
   * while it is set; acquisition captures poll until it clears unless they are pinned.
   */
  private var touching = false
  /**
   * Set while a capture without an acquisition is running, so a second such capture is refused
   * until the first finishes.
   */
  private var pending = false
  /**
   * The overlay currently shown on the decor view; there is at most one, and restore replaces it.
   */
  private var copy: Copy? = null
  /**
   * Token whose capture covers the hidden views, paired with each hidden view and the visibility
   * to put back.
   */
  private var hidden: Pair<String, List<Pair<View, Int>>>? = null
  /**
   * One cropped region: its id, its bounds relative to the reference view's position in the
   * window, the cropped bitmap and the PNG written from it.
   */
  private data class Part(
    val id: String,
    val frame: RectF,
    val bitmap: Bitmap,
    val file: File,
  )
  /**
   * Geometry recorded at capture time (decor size, reference origin and size), which validCapture
   * uses to reject a token after the layout moved, plus the token's parts.
   */
  private data class Capture(
    val width: Int,
    val height: Int,
    val origin: List<Int>,
    val referenceWidth: Int,
    val referenceHeight: Int,
    val parts: List<Part>,
  )

  /**
   * An overlay shown for a token. entry marks one shown through cover; when such an overlay
   * expires, the native views are unhidden as well.
   */
  private data class Copy(val token: String, val entry: Boolean, val root: ViewGroup, val views: List<ImageView>)

  /**
   * Last capture drawn from source views. A later request with the same views, revision, states
   * and region layout reuses its PNGs instead of drawing again.
   */
  private data class ViewCache(
    val revision: Long,
    val views: Map<String, View>,
    val regions: Map<String, Rect>,
    val window: WeakReference<Window>,
    val states: Map<String, ViewState>,
    val parts: List<Part>,
  )

  /**
   * Per-view inputs whose change forces a redraw even when views and regions match. The
   * configuration is copied, so a later change to the live one shows up as a difference.
   */
  private data class ViewState(
    val width: Int,
    val height: Int,
    val direction: Int,
    val alpha: Float,
    val configuration: Configuration,
  )

  private val main = Handler(Looper.getMainLooper())
  /**
   * Single background thread for cropping and encoding, so encode jobs from successive captures
   * run in submission order.
   */
  private val encoder = Executors.newSingleThreadExecutor()
  private val captures = mutableMapOf<String, Capture>()
  /**
   * Tokens whose entry overlay timed out before the web side drew. retireCopyAfterWebDraw reports
   * false for them until cover or release removes the token.
   */
  private val expiredEntries = mutableSetOf<String>()
  /**
   * Bumped when observation stops and on reset; current() treats any acquisition whose recorded
   * epoch differs as stale.
   */
  private var epoch = 0L
  private var viewCache: ViewCache? = null
  private var interactionListener: ((JSONObject) -> Unit)? = null
  private var stopObserver: (() -> Unit)? = null
  private var observedWindow: Window? = null

  private fun viewState(view: View) = ViewState(
    view.width,
    view.height,
    view.layoutDirection,
    view.alpha,
    Configuration(view.resources.configuration),
  )

  /**
   * Installs one interaction observer on the window, replacing any earlier one, and returns the
   * function that stops it. On a contact, the handler pins the acquisitions that already hold
   * pixels or whose views are hit. It returns true when at least one pinned job still has to read
   * pixels, and in that case complete(true) fires once every pinned job has settled its contact.
   * When unsupported or closed, it returns a no-op stopper.
   */
  fun observeInteractions(window: Window, changed: (JSONObject) -> Unit): () -> Unit {
    onMain()
    // Stopping an earlier observer that is still running cancels its acquisitions and bumps epoch,
    // so its jobs cannot complete against the new listener.
    stopObserver?.invoke()
    if (!supported || closed) return {}
    observedWindow = window
    interactionListener = changed
    val stop = NativeUIWindowInteraction.observe(
      window,
      contact = { event, complete ->
        // Jobs that already hold pixels, or whose views are hit, are pinned until the contact settles.
        val jobs = acquisitions.values.toList().filter { it.pixels || it.hit?.invoke(event) == true }
        val passive = jobs.any { !it.pixels }
        var remaining = jobs.size
        for (job in jobs) {
          // Pinning keeps current() true during a touch, stops the sampling loop and exempts the
          // job from cancellation in invalidateAcquisitions; run or the timeout now drives it.
          job.pinned = true
          // Runs once per job through finishContact. Jobs with pixels report the processing state,
          // and the last job to settle releases the contact when any job was still passive.
          job.contact = {
            if (job.pixels) {
              changed(JSONObject().put("active", true).put("captureID", job.id)
                .put("captureOwner", job.owner).put("captureState", "processing"))
            }
            if (--remaining == 0 && passive) complete(true)
          }
          val hit = job.hit
          if (hit != null && hit(event)) job.stop?.invoke(event)
          // A job that already holds pixels settles at once. The others try to read pixels now,
          // guarded by a 750 ms timeout that fails them through cancel.
          if (job.pixels) finishContact(job) else {
            // If cancel was already cleared by a finished capture, the timeout only settles the
            // contact.
            val timeout = Runnable { job.cancel?.invoke() ?: finishContact(job) }
            job.contactTimeout = timeout
            main.postDelayed(timeout, 750L)
            // A null run means the capture already finished, so the contact is settled directly.
            job.run?.invoke() ?: finishContact(job)
          }
        }
        passive
      },
      listener = { active ->
        interaction(active)
        changed(JSONObject().put("active", active))
      },
    )
    // Guards the stopper so a second call, including the one made when a later observer replaces
    // it, does nothing.
    var stopped = false
    val stopObserving = {
      if (!stopped) {
        stopped = true
        stop()
        observedWindow = null
        interactionListener = null
        // Bumping epoch makes current() false for every acquisition created under this observer,
        // even ones already removed from the map.
        epoch += 1L
        for (job in acquisitions.values.toList()) job.cancel?.invoke()
        acquisitions.clear()
      }
    }
    stopObserver = stopObserving
    return stopObserving
  }

  /**
   * Settles a job's contact at most once. The timeout is removed and the stored callback is
   * cleared before it runs, so a second call from the timeout, readPixels or finish does nothing.
   */
  private fun finishContact(job: Acquisition) {
    job.contactTimeout?.let(main::removeCallbacks)
    job.contactTimeout = null
    val complete = job.contact
    job.contact = null
    complete?.invoke()
  }

  /**
   * Per-owner capture job tied to a contact. pixels becomes true once the capture has its bitmap.
   * run and cancel are set by prepareCapture and cleared when it finishes. token holds the
   * resulting capture token so release can drop the job.
   */
  private class Acquisition(val id: String, val owner: String, val epoch: Long) {
    var pinned = false
    var pixels = false
    var token: String? = null
    var run: (() -> Unit)? = null
    var cancel: (() -> Unit)? = null
    /**
     * Start of the captureDelayMs wait. retainPending resets it, so the delay restarts after each
     * such change.
     */
    var changedAt = SystemClock.uptimeMillis()
    var hit: ((MotionEvent) -> Boolean)? = null
    var stop: ((MotionEvent) -> Unit)? = null
    var contact: (() -> Unit)? = null
    var contactTimeout: Runnable? = null
  }

  private val acquisitions = mutableMapOf<String, Acquisition>()

  /**
   * Drops the job for one owner, or every job when owner is null. With retainPending, jobs still
   * without pixels stay and only restart their delay. The others are removed and, unless pinned,
   * cancelled, which fails their capture with an empty result.
   */
  internal fun invalidateAcquisitions(owner: String? = null, retainPending: Boolean = false) {
    val jobs = if (owner == null) acquisitions.values.toList() else listOfNotNull(acquisitions[owner])
    for (job in jobs) {
      if (retainPending && !job.pixels) {
        job.changedAt = SystemClock.uptimeMillis()
        continue
      }
      acquisitions.remove(job.owner)
      if (!job.pinned) job.cancel?.invoke()
    }
  }

  val hidesNativeViews: Boolean get() = hidden != null

  /**
   * True only when the currently hidden views belong to this token.
   */
  internal fun hidesNativeViews(token: String): Boolean {
    onMain()
    return hidden?.first == token
  }

  /**
   * PixelCopy.request with a Window needs API 26, which this gate checks.
   */
  val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

  /**
   * Throws IllegalStateException off the main looper. All fields here are read and written on the
   * main thread, including the encoder's post-back.
   */
  private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())
  /**
   * Position of the view's top-left corner within its window, as [x, y].
   */
  private fun origin(view: View): List<Int> = IntArray(2).also(view::getLocationInWindow).toList()

  /**
   * Dispatches a JSON request by its action and answers through complete. Invalid or unknown
   * requests get an empty object rather than a failure. Only painted and restored fall through to
   * waiting for the WebView to draw, and that path is the only one that completes with a failure.
   */
  fun handle(
    request: JSONObject,
    window: Window,
    webView: WebView,
    frames: (Set<String>, Long) -> Map<String, RectF>,
    views: (Set<String>) -> List<View>?,
    complete: (Result<JSONObject>) -> Unit,
  ) {
    onMain()
    val token = request.optString("token")
    val action = request.optString("action")
    fun respond(result: JSONObject) = complete(Result.success(result))
    when (action) {
      "change" -> {
        // A present captureOwner targets that owner alone, and an absent one targets every owner;
        // retainPending keeps jobs still waiting for pixels.
        invalidateAcquisitions(request.optString("captureOwner").takeIf { request.has("captureOwner") }, request.optBoolean("retainPending"))
        return respond(JSONObject())
      }
      "prepare" -> {
        val ids = request.optJSONArray("ids")?.let { source ->
          List(source.length()) { index -> source.opt(index) as? String ?: "" }
        }.orEmpty()
        val revision = request.optDouble("revision")
        val viewport = request.optDouble("viewportWidth")
        // Rejects empty, blank or duplicate ids and any revision that is not a finite whole
        // number. For example, 3.5 fails because optLong gives 3, and 3.0 != 3.5.
        if (ids.isEmpty() || ids.any { it.isEmpty() } || ids.toSet().size != ids.size ||
          !revision.isFinite() || revision != request.optLong("revision").toDouble() || !viewport.isFinite() || viewport <= 0
        ) return respond(JSONObject())
        val expected = ids.toSet()
        // Frames must exist for exactly the requested ids before any capture work starts.
        if (frames(expected, request.getLong("revision")).keys != expected) return respond(JSONObject())
        // The supplier rechecks the keys on every call and returns an empty map on mismatch, which
        // fails the capture.
        return prepareContact(request, window, webView, {
          frames(expected, request.getLong("revision")).takeIf { it.keys == expected }.orEmpty()
        }, { views(expected).orEmpty() }) { result -> respond(result) }
      }
      "cover" -> {
        val targetIds = identifiers(token)
        val targets = if (targetIds.isEmpty()) null else views(targetIds)
        // When parts are given, they must project to exactly this token's ids; otherwise nothing
        // is shown.
        val projection = if (request.has("parts")) projectionFrames(request, webView) else null
        val covered = targets != null && (!request.has("parts") || projection != null) &&
          cover(token, window, webView, targets.distinct(), request.optBoolean("transient"), null, projection)
        return respond(JSONObject().put("shown", covered))
      }
      "reset" -> { reset(); return respond(JSONObject()) }
      "release" -> { release(token); return respond(JSONObject()) }
      "restore" -> {
        val projection = projectionFrames(request, webView)
        return respond(JSONObject().put("shown", projection != null && restore(token, window, webView, projection)))
      }
      "painted", "restored" -> {}
      else -> return respond(JSONObject())
    }
    // painted targets the entry overlay shown by cover, and restored targets the overlay shown by
    // restore. Failure is reported when the draw does not arrive in time or the entry overlay has
    // already expired.
    retireCopyAfterWebDraw(token, webView, action == "painted") { ready ->
      if (ready) respond(JSONObject())
      else complete(Result.failure(IllegalStateException("Web image did not draw")))
    }
  }

  /**
   * Converts the request's parts from layout units to reference-view pixels and maps every listed
   * id to its part's rectangle. Any malformed part, repeated id or non-positive size yields null,
   * as does a result whose ids differ from the token's capture. Example: a reference width of 1080
   * and a viewportWidth of 360 give a scale of 3, so x 10, y 20, width 100, height 50 becomes (30,
   * 60, 330, 210).
   */
  internal fun projectionFrames(request: JSONObject, reference: View): Map<String, RectF>? {
    val parts = request.optJSONArray("parts") ?: return null
    val layoutViewport = request.optDouble("viewportWidth")
    if (!layoutViewport.isFinite() || layoutViewport <= 0 || reference.width <= 0 || parts.length() == 0) return null
    val scale = reference.width / layoutViewport
    val frames = linkedMapOf<String, RectF>()
    for (index in 0 until parts.length()) {
      val part = parts.optJSONObject(index) ?: return null
      val x = part.optDouble("x")
      val y = part.optDouble("y")
      val width = part.optDouble("width")
      val height = part.optDouble("height")
      if (!listOf(x, y, width, height).all { it.isFinite() } || width <= 0 || height <= 0) return null
      val frame = RectF(
        (x * scale).toFloat(),
        (y * scale).toFloat(),
        ((x + width) * scale).toFloat(),
        ((y + height) * scale).toFloat(),
      )
      if (!frame.valid()) return null
      val ids = part.optJSONArray("ids") ?: return null
      if (ids.length() == 0) return null
      for (idIndex in 0 until ids.length()) {
        val id = ids.opt(idIndex) as? String ?: return null
        // Each id may appear in only one part; a repeat rejects the whole request.
        if (id.isEmpty() || frames.containsKey(id)) return null
        frames[id] = frame
      }
    }
    return frames.takeIf { it.isNotEmpty() && it.keys == identifiers(request.optString("token")) }
  }

  /**
   * Bumps generation, so running captures without an acquisition stop being current, and drops
   * every acquisition, cancelling the unpinned ones.
   */
  fun changed() {
    onMain()
    generation += 1L
    invalidateAcquisitions()
  }
  /**
   * Records touch state. The generation bump ends captures without an acquisition, and no new one
   * starts while touching is true.
   */
  fun interaction(active: Boolean) {
    onMain()
    touching = active
    generation += 1L
  }

  /**
   * Starts a capture with no acquisition, so it is refused while another such capture runs or a
   * touch is active.
   */
  fun prepare(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: () -> Map<String, RectF>,
    sourceViews: (() -> Map<String, View>)? = null,
    contentRevision: Long = 0,
    complete: (JSONObject) -> Unit,
  ) {
    prepareCapture(window, reference, viewportWidth, frames, sourceViews, contentRevision, null, 0, complete)
  }

  internal fun prepareContact(
    request: JSONObject,
    window: Window,
    reference: WebView,
    frames: () -> Map<String, RectF>,
    views: () -> List<View>,
    sourceViews: (() -> Map<String, View>)? = null,
    complete: (JSONObject) -> Unit,
  ) {
    // An acquisition is made only when captureID is non-empty and the interaction observer is
    // watching this same window; otherwise the request runs as a plain capture.
    val captureID = request.optString("captureID").takeIf { it.isNotEmpty() && observedWindow === window }
    val acquisition = captureID?.let { Acquisition(it, request.optString("captureOwner"), epoch) }
    if (acquisition != null) {
      // Replaces any earlier job of the same owner, cancelling it unless it is pinned.
      invalidateAcquisitions(acquisition.owner)
      acquisitions[acquisition.owner] = acquisition
      // Hit test for contacts: each view's visible rectangle is shifted from root-view to screen
      // coordinates and checked against the event's raw screen position.
      acquisition.hit = { event ->
        views().any { view ->
          val bounds = Rect()
          val offset = IntArray(2)
          view.rootView.getLocationOnScreen(offset)
          val visible = view.isShown && view.getGlobalVisibleRect(bounds)
          bounds.offset(offset[0], offset[1])
          visible && bounds.contains(event.rawX.toInt(), event.rawY.toInt())
        }
      }
      if (request.optBoolean("stopScrollBeforeCapture")) {
        // Feeds the WebView a copy of the contact event in its own coordinates, then the same
        // event as ACTION_CANCEL, ending the gesture it was tracking. The copy is recycled
        // afterwards.
        acquisition.stop = { event ->
          val stop = MotionEvent.obtain(event)
          val location = IntArray(2)
          reference.getLocationOnScreen(location)
          try {
            stop.setLocation(event.rawX - location[0], event.rawY - location[1])
            reference.onTouchEvent(stop)
            stop.action = MotionEvent.ACTION_CANCEL
            reference.onTouchEvent(stop)
          } finally {
            stop.recycle()
          }
        }
      }
      // Tells the listener that a capture is being prepared during interaction, along with the
      // current touch state.
      interactionListener?.invoke(JSONObject().put("active", touching).put("capturePolicy", "preinteraction").put("prepareDuringInteraction", true))
    }
    prepareCapture(window, reference, request.optDouble("viewportWidth"), frames, sourceViews, request.optLong("revision"), acquisition, request.optLong("captureDelayMs", 0).coerceAtLeast(0), complete)
  }

  /**
   * Polls the frames every 16 ms until they hold steady and any delay has passed, then reads
   * pixels through capture and completes once via finish. Without an acquisition, it sets pending
   * and fails as soon as generation changes or a touch starts. With one, it waits out touches and
   * may be driven directly by run from the contact handler. Sampling gives up after max(1000,
   * delay + 1000) ms from the start, so a 250 ms delay allows 1250 ms.
   */
  private fun prepareCapture(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: () -> Map<String, RectF>,
    sourceViews: (() -> Map<String, View>)?,
    contentRevision: Long,
    acquisition: Acquisition?,
    delay: Long,
    complete: (JSONObject) -> Unit,
  ) {
    onMain()
    // A refusal also drops the acquisition from the map if it is still the one registered for its
    // owner.
    if (!supported || closed || (acquisition == null && (pending || touching)) || viewportWidth <= 0 ||
      !viewportWidth.isFinite() || reference.width <= 0
    ) {
      if (acquisition != null && acquisitions[acquisition.owner] === acquisition) acquisitions.remove(acquisition.owner)
      return complete(JSONObject())
    }
    var finished = false
    var attempt = 0
    if (acquisition == null) pending = true
    // Snapshot of generation for current(); only captures without an acquisition compare against
    // it.
    val stamp = generation
    val started = SystemClock.uptimeMillis()
    var sample: (Map<String, RectF>, Int) -> Unit = { _, _ -> }
    // Single exit point; later calls do nothing. An acquisition keeps its map entry only when the
    // result carries a token, and its contact is settled either way.
    fun finish(result: JSONObject) {
      if (finished) return
      finished = true
      if (acquisition == null) pending = false
      if (acquisition != null) {
        acquisition.run = null
        acquisition.cancel = null
        acquisition.token = result.optString("token").takeIf(String::isNotEmpty)
        if (!result.has("token") && acquisitions[acquisition.owner] === acquisition) acquisitions.remove(acquisition.owner)
        finishContact(acquisition)
      }
      complete(result)
    }
    fun fail() = finish(JSONObject())
    // A capture stays valid while nothing is closed or finished and its epoch matches. A pinned
    // job is valid even during a touch; an unpinned one needs no touch; one without an acquisition
    // also needs generation unchanged since the start.
    fun current() = !closed && !finished && (acquisition == null || acquisition.epoch == epoch) &&
      (acquisition?.pinned == true || (!touching && (acquisition != null || generation == stamp)))
    // Reads the frames once more and captures them; a supplier that throws or returns nothing
    // fails the capture.
    fun readPixels(valid: () -> Boolean, ticket: Int) {
      if (!valid()) return
      val frameValues = try {
        frames()
      } catch (error: RuntimeException) {
        return fail()
      }
      if (frameValues.isEmpty()) return fail()
      capture(window, reference, viewportWidth, frameValues, valid, sourceViews?.invoke(), contentRevision, {
        if (acquisition != null) {
          // Marks the job as holding pixels as soon as the copy succeeds, so a later contact
          // settles immediately instead of re-running it.
          acquisition.pixels = true
          acquisition.run = null
          finishContact(acquisition)
        }
      }) { result ->
        if (ticket == attempt) {
          // A result without a token for an unpinned acquisition during a touch is retried by
          // restarting sampling from zero instead of failing.
          if (result.has("token") || acquisition == null || acquisition.pinned || !touching || finished) finish(result)
          else main.postDelayed({ sample(emptyMap(), 0) }, 16)
        }
      }
    }
    // Each attempt gets a new ticket, so readiness callbacks and capture results from an older
    // attempt are ignored once acquire runs again.
    fun acquire() {
      val ticket = ++attempt
      val valid = { current() && ticket == attempt }
      // Acquisition captures on a WebView wait for the web content to be ready. Readiness that
      // fails while the attempt is still valid fails the capture.
      if (acquisition != null && reference is WebView) {
        NativeUIWebReadiness.prepare(reference, valid) { ready ->
          if (ready) readPixels(valid, ticket)
          else if (valid()) fail()
        }
      } else {
        readPixels(valid, ticket)
      }
    }
    // Pixels are read once the frames have stayed identical for three samples and the delay has passed.
    sample = sample@{ last, stable ->
      if (!finished && acquisition?.pinned != true) {
        // While touching, an acquisition's sampling pauses with its last frames and count. The
        // timeout check is skipped until the touch ends, but time keeps counting from the start.
        if (acquisition != null && touching) main.postDelayed({ sample(last, stable) }, 16L)
        else if (!current() || SystemClock.uptimeMillis() - started >= max(1000L, delay + 1000)) fail()
        else {
        val rectangles = try {
          frames().mapValues { RectF(it.value) }
        } catch (_: Exception) {
          return@sample fail()
        }
      if (rectangles.isEmpty() || rectangles.any { it.key.isEmpty() || !it.value.valid() }) return@sample fail()
      // The first sample compares against an empty map, so the count runs 0, 1, 2, 3 over four
      // matching samples taken 16 ms apart.
      val nextStable = if (rectangles == last) stable + 1 else 0
      // The delay runs from changedAt for acquisitions, so a retainPending change pushes the read
      // back; otherwise it runs from the start.
      if (nextStable < 3 || SystemClock.uptimeMillis() - (acquisition?.changedAt ?: started) < delay) {
        main.postDelayed({ sample(rectangles, nextStable) }, 16L)
        return@sample
      }
          acquire()
        }
      }
    }
    // run lets the contact handler skip the stability wait and read at once; cancel fails the
    // capture.
    if (acquisition != null) {
      acquisition.cancel = {
        fail()
      }
      acquisition.run = {
        acquire()
      }
    }
    // A capture without an acquisition on a WebView waits for readiness before the first sample;
    // the others start sampling straight away.
    if (reference is WebView && acquisition == null) NativeUIWebReadiness.prepare(reference, ::current) { ready ->
      if (ready) sample(emptyMap(), 0) else fail()
    } else sample(emptyMap(), 0)
  }

  /**
   * Turns frames given in reference-view pixels into window regions and copies them into one
   * mosaic bitmap covering their union. Each region is then cropped and encoded on the encoder
   * thread. The result is delivered on the main thread only if the capture is still current and
   * the decor and reference geometry are unchanged; otherwise all files and bitmaps are discarded
   * and the result is empty. acquired runs once pixels are in hand, before encoding.
   */
  private fun capture(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: Map<String, RectF>,
    current: () -> Boolean,
    sourceViews: Map<String, View>?,
    contentRevision: Long,
    acquired: () -> Unit,
    complete: (JSONObject) -> Unit,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return complete(JSONObject())
    val root = window.decorView
    val origin = origin(reference)
    // Converts device pixels back to layout units; for example, a viewportWidth of 360 over a
    // width of 1080 gives 1/3.
    val pixelsPerLayoutPixel = viewportWidth / reference.width
    val rootWidth = root.width
    val rootHeight = root.height
    val referenceWidth = reference.width
    val referenceHeight = reference.height
    // Window copies get a 12px margin clamped to the window; drawn source views use exact bounds.
    val regions = frames.mapValues { (_, frame) ->
      if (sourceViews != null) {
        // Drawn views need exact bounds, so each region is rounded outward to whole pixels: with
        // origin 0, a left of 10.4 becomes 10 and a right of 50.2 becomes 51.
        Rect(
          floor(frame.left.toDouble() + origin[0]).toInt(),
          floor(frame.top.toDouble() + origin[1]).toInt(),
          ceil(frame.right.toDouble() + origin[0]).toInt(),
          ceil(frame.bottom.toDouble() + origin[1]).toInt(),
        )
      } else {
        // Example: a frame left of 5 at origin 0 gives floor(5 - 12) = -7, clamped to 0. Right and
        // bottom edges are clamped to the decor size.
        Rect(
          floor(frame.left + origin[0] - 12.0).toInt().coerceAtLeast(0),
          floor(frame.top + origin[1] - 12.0).toInt().coerceAtLeast(0),
          ceil(frame.right + origin[0] + 12.0).toInt().coerceAtMost(rootWidth),
          ceil(frame.bottom + origin[1] + 12.0).toInt().coerceAtMost(rootHeight),
        )
      }
    }
    val states = sourceViews?.mapValues { (_, view) -> viewState(view) }
    val cached = viewCache
    // Requires the same ids in the same iteration order and as many cached parts as frames.
    val sameArrangement = cached != null &&
      cached.views.keys.toList() == sourceViews?.keys?.toList() &&
      cached.parts.size == frames.size &&
      sameViewCaptureArrangement(cached.regions, regions)
    // Unchanged source views can reuse the previously encoded parts.
    if (cached != null && sourceViews != null && cached.revision == contentRevision &&
      cached.views == sourceViews && cached.window.get() === window && cached.states == states &&
      sourceViews.keys == frames.keys && sameArrangement &&
      sourceViews.values.none(View::isLayoutRequested) &&
      cached.parts.all { part ->
        part.file.isFile && frames[part.id]?.let { frame ->
          frame.width() == part.frame.width() && frame.height() == part.frame.height()
        } == true
      }
    ) {
      // Reuse path: the cached PNGs and bitmaps are shared under a new token, and only the frames
      // move to their new positions.
      acquired()
      val parts = cached.parts.map { part -> part.copy(frame = RectF(frames.getValue(part.id))) }
      return deliver(rootWidth, rootHeight, origin, referenceWidth, referenceHeight, complete, pixelsPerLayoutPixel, frames, parts, true)
    }
    // An empty region, such as one clamped to nothing at the window edge, makes the whole capture
    // empty.
    if (regions.values.any(Rect::isEmpty)) return complete(JSONObject())
    val union = Rect().also { total -> regions.values.forEach(total::union) }
    // Caps both the union and the summed regions at 8,000,000 pixels, about 32 MB each at four
    // bytes per ARGB_8888 pixel.
    if (union.width().toLong() * union.height() > 8_000_000L || regions.values.sumOf { it.width().toLong() * it.height() } > 8_000_000L) return complete(JSONObject())
    val mosaic = try {
      Bitmap.createBitmap(union.width(), union.height(), Bitmap.Config.ARGB_8888)
    } catch (_: RuntimeException) {
      return complete(JSONObject())
    }
    // Shared completion for PixelCopy and canvas drawing. A failed copy or a stale capture
    // recycles the mosaic and yields an empty result.
    val handle: (Int) -> Unit = accept@{ copyResult ->
      if (copyResult != PixelCopy.SUCCESS || !current()) return@accept mosaic.recycle().also { complete(JSONObject()) }
      acquired()
      // A fresh prefix per capture gives part files of different captures distinct names; each
      // part adds its index.
      val fileToken = UUID.randomUUID().toString()
      encoder.execute {
        val parts = mutableListOf<Part>()
        try {
          directory.mkdirs()
          val tasks = regions.entries.mapIndexed { index, (id, region) ->
            Callable {
              // Bitmap.createBitmap may return the source bitmap itself when the crop spans all of
              // it, which is why later code compares parts with the mosaic by identity.
              val cropped = Bitmap.createBitmap(
                mosaic,
                region.left - union.left,
                region.top - union.top,
                region.width(),
                region.height(),
              )
              val file = File(directory, "$fileToken-$index.png")
              try {
                // check turns a false return from NativeUIPng.write into an exception, so the
                // catch deletes the file.
                check(FileOutputStream(file).use { NativeUIPng.write(cropped, it) })
                Part(id, RectF(
                  region.left.toFloat() - origin[0],
                  region.top.toFloat() - origin[1],
                  region.right.toFloat() - origin[0],
                  region.bottom.toFloat() - origin[1],
                ), cropped, file)
              } catch (error: Exception) {
                if (cropped !== mosaic) cropped.recycle()
                file.delete()
                throw error
              }
            }
          }
          // Parts run on the shared two-thread pool only when there are several and each has at
          // most 500,000 pixels; otherwise they are encoded one after another on this thread.
          val parallel = tasks.size > 1 && regions.values.all { it.width().toLong() * it.height() <= 500_000L }
          if (parallel) {
            val futures = tasks.map { pngWorkers.submit(it) }
            var interrupted = false
            for (future in futures) {
              // Waits on each future, retrying after an interruption and re-raising the interrupt
              // flag at the end. A failed part stops the wait on it, and the size check below then
              // discards the capture.
              while (true) try { parts += future.get(); break } catch (error: InterruptedException) {
                interrupted = true
              } catch (error: Exception) {
                break
              }
            }
            if (interrupted) Thread.currentThread().interrupt()
            check(parts.size == tasks.size)
          } else tasks.forEach { parts += it.call() }
        } catch (error: Exception) {
          // On any failure, the files and bitmaps already produced are removed and parts is
          // emptied, so the main thread sees a size mismatch.
          parts.forEach { part ->
            part.file.delete()
            if (part.bitmap !== mosaic) part.bitmap.recycle()
          }
          parts.clear()
        }
        main.post {
          // The mosaic is freed only on success, and only if no part reused it as its own bitmap.
          if (current() && root.width == rootWidth && root.height == rootHeight && origin(reference) == origin &&
            reference.width == referenceWidth && reference.height == referenceHeight &&
            parts.size == regions.size && parts.none { it.bitmap === mosaic }
          ) mosaic.recycle()
          // Geometry is rechecked because the window or reference may have resized or moved while
          // encoding; any mismatch throws the work away.
          if (!current() || root.width != rootWidth || root.height != rootHeight ||
            origin(reference) != origin || reference.width != referenceWidth || reference.height != referenceHeight ||
            parts.size != regions.size
          ) {
            parts.forEach { part ->
              part.file.delete()
              if (part.bitmap !== mosaic) part.bitmap.recycle()
            }
            mosaic.recycle()
            return@post complete(JSONObject())
          }
          val retained = viewCache
          // Only source-view captures refresh the cache. The previous cache's parts are then
          // released unless a capture token still uses them.
          if (sourceViews != null) {
            viewCache = ViewCache(
              contentRevision,
              sourceViews.toMap(),
              regions.mapValues { Rect(it.value) },
              WeakReference(window),
              states.orEmpty(),
              parts,
            )
          }
          retained?.parts?.forEach(::releasePixelsIfUnused)
          deliver(rootWidth, rootHeight, origin, referenceWidth, referenceHeight, complete, pixelsPerLayoutPixel, frames, parts)
        }
      }
    }
    // PixelCopy calls handle later on the main handler. An exception while requesting falls
    // through to recycling the mosaic.
    if (sourceViews == null) {
      try {
        PixelCopy.request(window, union, mosaic, { handle(it) }, main)
        return
      } catch (_: RuntimeException) {}
    } else {
      try {
        check(sourceViews.keys == frames.keys)
        val graphics = Canvas(mosaic)
        // Each source view is drawn translated to its region within the mosaic and clipped to its
        // own size, then handled synchronously as a successful copy.
        sourceViews.forEach { (id, view) ->
          val region = regions.getValue(id)
          val saved = graphics.save()
          graphics.translate((region.left - union.left).toFloat(), (region.top - union.top).toFloat())
          graphics.clipRect(0, 0, view.width, view.height)
          view.draw(graphics)
          graphics.restoreToCount(saved)
        }
        return handle(PixelCopy.SUCCESS)
      } catch (_: RuntimeException) {}
    }
    mosaic.recycle()
    complete(JSONObject())
  }

  /**
   * Registers the parts under a new token and reports each part's box in layout units, plus
   * anchorBounds giving the requested frame relative to that box. Example: with
   * pixelsPerLayoutPixel 1/3 and a 12 px margin, a part at left 18 for an anchor at left 30 gives
   * x 6 and an anchorBounds x of 4.
   */
  private fun deliver(
    rootWidth: Int,
    rootHeight: Int,
    origin: List<Int>,
    referenceWidth: Int,
    referenceHeight: Int,
    complete: (JSONObject) -> Unit,
    pixelsPerLayoutPixel: Double,
    frames: Map<String, RectF>,
    parts: List<Part>,
    reused: Boolean = false,
  ) {
    val token = UUID.randomUUID().toString()
    captures[token] = Capture(rootWidth, rootHeight, origin, referenceWidth, referenceHeight, parts)
    complete(
      JSONObject().put("token", token).put("reused", reused).put("parts", JSONArray(parts.map { part ->
        val anchor = frames.getValue(part.id)
        JSONObject()
          .put("ids", JSONArray(listOf(part.id)))
          .put("url", Uri.fromFile(part.file).toString())
          .put("anchorBounds", JSONObject()
            .put("x", (anchor.left - part.frame.left) * pixelsPerLayoutPixel)
            .put("y", (anchor.top - part.frame.top) * pixelsPerLayoutPixel)
            .put("width", anchor.width() * pixelsPerLayoutPixel)
            .put("height", anchor.height() * pixelsPerLayoutPixel))
          .put("x", part.frame.left * pixelsPerLayoutPixel)
          .put("y", part.frame.top * pixelsPerLayoutPixel)
          .put("width", part.frame.width() * pixelsPerLayoutPixel)
          .put("height", part.frame.height() * pixelsPerLayoutPixel)
      }))
    )
  }

  /**
   * Returns the capture only while the decor size and the reference view's origin and size equal
   * those recorded at capture time.
   */
  private fun validCapture(token: String, window: Window, reference: View): Capture? =
    captures[token]?.takeIf {
      window.decorView.width == it.width && window.decorView.height == it.height &&
        origin(reference) == it.origin && reference.width == it.referenceWidth && reference.height == it.referenceHeight
    }

  /**
   * Shows the token's overlay as an entry copy and hides the given views; a non-transient cover
   * also becomes coveringToken. Removing the token from expiredEntries lets a later painted report
   * succeed again.
   */
  fun cover(token: String, window: Window, reference: View, views: List<View>, transient: Boolean = false, clips: Map<String, RectF>? = null, frames: Map<String, RectF>? = null): Boolean {
    onMain()
    expiredEntries.remove(token)
    if (!restore(token, window, reference, frames, true, clips)) {
      return false
    }
    if (!transient) coveringToken = token
    hide(token, views)
    return true
  }

  /**
   * Frees the bitmaps of a token's parts but keeps its files and map entry. It throws while any
   * overlay exists, because overlay ImageViews draw part bitmaps directly.
   */
  internal fun discardViewBitmaps(token: String) {
    onMain()
    check(copy == null) { "Composited handoff pixels are still in use" }
    captures[token]?.parts?.forEach { part ->
      if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }
  }

  /**
   * Hides the views for a token without showing an overlay, provided its capture geometry still
   * matches.
   */
  fun coverView(token: String, window: Window, reference: View, views: List<View>): Boolean {
    onMain()
    if (validCapture(token, window, reference) == null) return false
    hide(token, views)
    return true
  }

  /**
   * Restoring first means only one token's views are hidden at a time. The generation bump ends
   * captures without an acquisition, since hiding changes what the window shows.
   */
  private fun hide(token: String, views: List<View>) {
    onMain()
    restoreViews()
    generation += 1L
    hidden = token to views.map { it to it.visibility }
    hidden?.second?.forEach { it.first.visibility = View.INVISIBLE }
  }

  /**
   * Puts back the visibility each view had when it was hidden, then forgets the set.
   */
  fun restoreViews() {
    onMain()
    hidden?.second?.forEach { it.first.visibility = it.second }
    hidden = null
  }

  /**
   * Ids in the token's capture; empty when the token is unknown.
   */
  fun identifiers(token: String): Set<String> = captures[token]?.parts?.map { it.id }?.toSet().orEmpty()

  /**
   * Adds one ImageView per part to the decor view's overlay, replacing any earlier overlay, and
   * removes it after 500 ms unless it was replaced or retired first. It fails when the capture
   * geometry changed or the decor is not a ViewGroup. It also fails when frames are given and any
   * part lacks a frame or has one whose width or height differs by more than 0.1 px.
   */
  fun restore(token: String, window: Window, reference: View, frames: Map<String, RectF>? = null, entry: Boolean = false, clips: Map<String, RectF>? = null): Boolean {
    onMain()
    val item = validCapture(token, window, reference) ?: return false
    if (frames != null && item.parts.any { part ->
        frames[part.id]?.let { frame ->
          !frame.valid() || abs(frame.width() - part.frame.width()) > .1f || abs(frame.height() - part.frame.height()) > .1f
        } != false
      }) return false
    clearCopy()
    val root = window.decorView as? ViewGroup ?: return false
    val rootOrigin = origin(root)
    val referenceOrigin = origin(reference)
    val views = item.parts.map { part ->
      val frame = RectF(part.frame)
      // Shifts the part by how far its anchor moved since capture; its size stays as captured.
      frames?.get(part.id)?.let { frame.offset(it.left - part.frame.left, it.top - part.frame.top) }
      // Adds the reference's offset from the decor view, turning reference-relative coordinates
      // into overlay coordinates.
      frame.offset((referenceOrigin[0] - rootOrigin[0]).toFloat(), (referenceOrigin[1] - rootOrigin[1]).toFloat())
      ImageView(reference.context).apply {
        setImageBitmap(part.bitmap)
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layout(floor(frame.left.toDouble()).toInt(), floor(frame.top.toDouble()).toInt(),
          ceil(frame.right.toDouble()).toInt(), ceil(frame.bottom.toDouble()).toInt())
        clips?.get(part.id)?.let { clip ->
          val target = RectF(clip).apply { offset((referenceOrigin[0] - rootOrigin[0]).toFloat(), (referenceOrigin[1] - rootOrigin[1]).toFloat()) }
          // The clip is converted to the ImageView's own coordinates and rounded inward (ceil on
          // the start edges, floor on the end edges), then clamped to the view's size.
          clipBounds = Rect(
            ceil(target.left.toDouble() - frame.left).toInt().coerceAtLeast(0),
            ceil(target.top.toDouble() - frame.top).toInt().coerceAtLeast(0),
            floor(target.right.toDouble() - frame.left).toInt().coerceAtMost(width),
            floor(target.bottom.toDouble() - frame.top).toInt().coerceAtMost(height),
          )
        }
        root.overlay.add(this)
      }
    }
    val replacement = Copy(token, entry, root, views)
    copy = replacement
    // An entry overlay that times out also unhides the native views and marks the token expired,
    // so a late painted report fails.
    main.postDelayed({
      if (copy === replacement) {
        if (replacement.entry) {
          expiredEntries += token
          restoreViews()
        }
        clearCopy()
      }
    }, 500)
    return true
  }

  fun retireCopyAfterWebDraw(token: String, webView: WebView, complete: (Boolean) -> Unit) {
    retireCopyAfterWebDraw(token, webView, true, complete)
  }

  /**
   * Waits for the WebView to be ready and to draw once more, then removes the matching overlay. It
   * completes true when no matching overlay is shown, and false when an entry token has expired.
   */
  internal fun retireCopyAfterWebDraw(token: String, webView: WebView, entry: Boolean, complete: (Boolean) -> Unit) {
    onMain()
    if (entry && token in expiredEntries) return complete(false)
    val target = copy
    if (target == null || target.token != token || target.entry != entry) return complete(true)
    NativeUIWebReadiness.prepare(webView, { !closed && copy === target }) { ready ->
      if (!ready) {
        // When readiness fails, success is reported only if another overlay already took over and
        // an entry token has not expired.
        return@prepare complete((!entry || token !in expiredEntries) && copy !== target)
      }
      val observer = webView.viewTreeObserver
      var done = false
      lateinit var listener: ViewTreeObserver.OnDrawListener
      // Runs once. It removes the listener only while the observer is alive, because a dead
      // ViewTreeObserver throws.
      fun finish(drawn: Boolean) {
        if (done) return
        done = true
        if (observer.isAlive) observer.removeOnDrawListener(listener)
        if (drawn && copy === target) retireCopy(token, entry)
        complete(!(entry && token in expiredEntries) && (drawn || copy !== target))
      }
      // The draw listener fires before the frame is drawn, so finishing is posted to run after it.
      // The 250 ms timeout finishes without a draw.
      listener = ViewTreeObserver.OnDrawListener { webView.post { finish(true) } }
      observer.addOnDrawListener(listener)
      webView.invalidate()
      webView.postDelayed({ finish(false) }, 250)
    }
  }

  /**
   * Clears the overlay only when both the token and the entry kind match the shown one.
   */
  fun retireCopy(token: String, entry: Boolean = true) {
    onMain()
    val value = copy ?: return
    if (value.token == token && value.entry == entry) clearCopy()
  }

  /**
   * Removes each overlay ImageView from the overlay it was added to.
   */
  private fun clearCopy() {
    copy?.let { value -> value.views.forEach(value.root.overlay::remove) }
    copy = null
  }

  /**
   * Drops the overlay, unhides views and ends covering; the generation bump also ends captures
   * without an acquisition.
   */
  fun dismiss() {
    onMain()
    generation += 1L
    clearCopy()
    restoreViews()
    coveringToken = null
  }
  fun finishCovering() {
    onMain()
    coveringToken = null
  }
  /**
   * Token of the last non-transient cover; cleared by dismiss, finishCovering, or release of that
   * token.
   */
  var coveringToken: String? = null
    private set

  /**
   * After a reuse, several tokens and the view cache can share one bitmap and file. They are
   * deleted only when nothing else references the bitmap.
   */
  private fun releasePixelsIfUnused(part: Part) {
    val reused = captures.values.any { current -> current.parts.any { it.bitmap === part.bitmap } } ||
      viewCache?.parts?.any { it.bitmap === part.bitmap } == true
    if (!reused) {
      part.file.delete()
      if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }
  }

  /**
   * Undoes everything tied to the token: hidden views, covering, the overlay, the acquisitions
   * that produced it, and finally its pixels.
   */
  fun release(token: String) {
    expiredEntries -= token
    onMain()
    if (hidden?.first == token) restoreViews()
    if (coveringToken == token) coveringToken = null
    if (copy?.token == token) clearCopy()
    // Each job that produced this token is removed and, unless pinned, cancelled.
    acquisitions.values.toList().filter { it.token == token }.forEach { invalidateAcquisitions(it.owner) }
    // The capture leaves the map before its parts are checked, so releasePixelsIfUnused does not
    // count it as a user.
    captures.remove(token)?.parts?.forEach(::releasePixelsIfUnused)
  }

  /**
   * Cancels all acquisitions and invalidates running captures through epoch and generation. It
   * then clears touch state and the cache, unhides views and releases every token.
   */
  fun reset() {
    onMain()
    epoch += 1L
    for (job in acquisitions.values.toList()) job.cancel?.invoke()
    acquisitions.clear()
    generation += 1L
    touching = false
    val cached = viewCache
    viewCache = null
    restoreViews()
    captures.keys.toList().forEach(::release)
    // The cache is checked after every token is gone and the field is null, so any of its parts
    // still present are deleted.
    cached?.parts?.forEach(::releasePixelsIfUnused)
  }
  /**
   * After close, closed turns new captures and observers into no-ops and makes current() false.
   * The encoder finishes its queued encodes, and their post-back sees the capture as no longer
   * current.
   */
  override fun close() {
    onMain()
    closed = true
    stopObserver?.invoke()
    stopObserver = null
    reset()
    encoder.shutdown()
  }

  /**
   * Two worker threads shared by every instance for parallel PNG encoding.
   */
  private companion object {
    val pngWorkers = Executors.newFixedThreadPool(2)
  }
}
