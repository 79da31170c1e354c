/*
 * Checks, on the main thread, that a WebView has rendered its latest content and can still be
 * shown before the caller goes on. prepare waits for a visual state callback, with a two-second
 * timeout. draw then waits for a real draw pass, with a 250 ms timeout. Whichever path ends first
 * calls completed, and a flag in each function turns every later call into a no-op. Attachment and
 * current are checked again at the end, because either can change while waiting.
 */
package io.github.miretia.engine

import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.webkit.WebView

internal object NativeUIWebReadiness {
  fun draw(
    webView: WebView,
    current: () -> Boolean,
    completed: (Boolean) -> Unit,
  ) {
    prepare(webView, current) { ready ->
      if (!ready) return@prepare completed(false)
      val observer = webView.viewTreeObserver
      var done = false
      lateinit var listener: ViewTreeObserver.OnDrawListener
      fun finish(success: Boolean) {
        // The posted finish(true) and the delayed finish(false) may both run, so the first one to
        // run decides the result.
        if (done) return
        done = true
        if (observer.isAlive) observer.removeOnDrawListener(listener)
        completed(success && webView.isAttachedToWindow && current())
      }
      listener = ViewTreeObserver.OnDrawListener {
        // Posting runs finish after the current draw pass instead of inside the listener callback.
        webView.post { finish(true) }
      }
      observer.addOnDrawListener(listener)
      webView.invalidate()
      // Give up if no draw pass arrives in time.
      webView.postDelayed({ finish(false) }, 250)
    }
  }

  fun prepare(
    webView: WebView,
    current: () -> Boolean,
    completed: (Boolean) -> Unit,
  ) {
    // The unsynchronized pending flag and the view checks rely on every call running on the main
    // thread.
    check(Looper.myLooper() == Looper.getMainLooper())
    val handler = Handler(Looper.getMainLooper())
    var pending = true
    lateinit var timeout: Runnable
    fun finish(ready: Boolean) {
      if (!pending) return
      pending = false
      handler.removeCallbacks(timeout)
      val valid =
        ready &&
          webView.isAttachedToWindow &&
          webView.isShown &&
          current()
      if (valid) webView.invalidate()
      completed(valid)
    }
    timeout = Runnable { finish(false) }
    // Fails at once, before the timeout is scheduled, when the view cannot render now.
    if (!webView.isAttachedToWindow || !webView.isShown || !current()) {
      finish(false)
      return
    }
    handler.postDelayed(timeout, 2_000)
    try {
      webView.postVisualStateCallback(
        0,
        object : WebView.VisualStateCallback() {
          override fun onComplete(requestId: Long) = finish(true)
        },
      )
    } catch (_: RuntimeException) {
      finish(false)
    }
  }
}
