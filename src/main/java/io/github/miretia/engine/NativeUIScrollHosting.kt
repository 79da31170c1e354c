/*
 * Hosts a native view over a WebView so that a quick single-finger drag starting on the view
 * scrolls the page instead. On touch down it stores the event and, when both views share a window
 * and have no scale or rotation, sends the WebView a synthetic down and then a cancel. A move past
 * touch slop before the long-press timeout makes the host intercept, notify
 * NativeUIWindowInteraction, replay the stored down and forward later events to the WebView.
 * Otherwise the child gets the events as usual, and state resets on up, cancel or detach.
 */
package io.github.miretia.engine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout

internal class NativeUIScrollHosting(
    private val webView: WebView,
    private val content: View,
) : FrameLayout(content.context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Copy of the gesture's down event, owned and recycled here; null means no handoff to the
     * WebView is possible.
     */
    private var down: MotionEvent? = null
    private var dragging = false

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun place(frame: NativeUIPixelFrame, clip: NativeUIPixelFrame) =
        placeClippedContent(content, frame.bounds(webView.x, webView.y),
            clip.bounds(webView.x, webView.y))

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            reset()
            val region = getChildAt(0)
            // Refusing the down when the child is missing or hidden lets the touch fall through to
            // views below.
            if (region == null || !region.isShown) return false
            NativeUIWindowInteraction.nativeTouch(this, true)
            if (webView.isAttachedToWindow && webView.windowToken == windowToken &&
                translationOnly(this) && translationOnly(webView)
            ) {
                down = MotionEvent.obtain(event)
                val contact = MotionEvent.obtain(event)
                val origin = IntArray(2)
                webView.getLocationOnScreen(origin)
                try {
                    // Screen minus WebView origin gives local coordinates, which holds only
                    // because translationOnly ruled out scale and rotation.
                    contact.setLocation(event.rawX - origin[0], event.rawY - origin[1])
                    webView.onTouchEvent(contact)
                    contact.action = MotionEvent.ACTION_CANCEL
                    webView.onTouchEvent(contact)
                } finally {
                    contact.recycle()
                }
            }
        } else if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && !dragging) {
            // A second finger before any drag drops the stored down, so the gesture stays with the
            // native view.
            down?.recycle()
            down = null
        }
        try {
            return super.dispatchTouchEvent(event)
        } finally {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                reset()
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!beginDrag(event)) return false
        forward(event)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While a down is stored, every event reaching here is consumed, so the gesture is not
        // handed elsewhere before a drag can begin.
        if (down != null) {
            if (beginDrag(event)) forward(event)
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun beginDrag(event: MotionEvent): Boolean {
        if (dragging) {
            return true
        }
        val start = down ?: return false
        if (
            event.actionMasked == MotionEvent.ACTION_MOVE &&
            event.pointerCount == 1 &&
            event.eventTime - start.eventTime < ViewConfiguration.getLongPressTimeout()
        ) {
            val dx = event.rawX - start.rawX
            val dy = event.rawY - start.rawY
            // Example: with slop 8, a move of (5, 6) gives 25 + 36 = 61, not above 64, so no drag
            // starts.
            if (dx * dx + dy * dy <= touchSlop.toFloat() * touchSlop) return false
            dragging = true
            // Keeps ancestors from intercepting once the gesture belongs to the WebView.
            parent?.requestDisallowInterceptTouchEvent(true)
            NativeUIWindowInteraction.beforeNativeScroll(this,
                NativeUIWindowInteraction.Drag(start.rawX, start.rawY, dx, dy, webView))
            // The stored down is replayed first so the WebView sees a complete gesture before the
            // moves.
            forward(start)
            return true
        }
        return false
    }

    private fun forward(event: MotionEvent) {
        if (!webView.isAttachedToWindow) return
        val origin = IntArray(2)
        webView.getLocationOnScreen(origin)
        val copy = MotionEvent.obtain(event)
        try {
            copy.setLocation(event.rawX - origin[0], event.rawY - origin[1])
            webView.dispatchTouchEvent(copy)
        } finally {
            copy.recycle()
        }
    }

    private fun reset() {
        NativeUIWindowInteraction.nativeTouch(this, false)
        down?.recycle()
        down = null
        dragging = false
    }

    override fun onDetachedFromWindow() {
        // Detaching mid-drag would leave the WebView with an open gesture, so it is sent a cancel
        // first.
        if (dragging && webView.isAttachedToWindow) {
            val now = SystemClock.uptimeMillis()
            val cancel = MotionEvent.obtain(down?.downTime ?: now, now,
                MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
            try {
                webView.dispatchTouchEvent(cancel)
            } finally {
                cancel.recycle()
            }
        }
        reset()
        super.onDetachedFromWindow()
    }

    private fun translationOnly(view: View) = generateSequence(view) { it.parent as? View }.all {
        it.scaleX == 1f && it.scaleY == 1f && it.rotation == 0f &&
            it.rotationX == 0f && it.rotationY == 0f
    }

    companion object {
        /**
         * True when the view or any ancestor is a host bound to this exact WebView instance.
         */
        fun owns(view: View, webView: WebView) = generateSequence(view) {
            it.parent as? View
        }.filterIsInstance<NativeUIScrollHosting>().any { it.webView === webView }
    }
}
