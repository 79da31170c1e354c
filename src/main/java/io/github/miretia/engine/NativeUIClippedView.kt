/*
 * Shows a view through a clipping window: the host is sized and moved to the part of the content's
 * frame that lies inside the clip, and the content is offset within it so only that part shows.
 * Placement must run on the main thread and hides the host when nothing is visible, and the view
 * also reports touch start and end through interaction.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.ceil

internal class NativeUIClippedView(val content: View) : FrameLayout(content.context) {
    var interaction: ((Boolean) -> Unit)? = null

    init {
        clipChildren = true
        clipToPadding = true
        addView(content)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> interaction?.invoke(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> interaction?.invoke(false)
        }
        val handled = super.dispatchTouchEvent(event)
        // A down that no child handles gets no further events, so the interaction is ended here
        // instead of staying open.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !handled) {
            interaction?.invoke(false)
        }
        return handled
    }

    fun place(frame: RectF, clip: RectF) =
        placeClippedContent(content, frame, clip)
}

internal fun FrameLayout.placeClippedContent(
    content: View,
    frame: RectF,
    clip: RectF,
): Boolean {
    check(Looper.myLooper() == Looper.getMainLooper())

    val visible = RectF(frame)
    if (!frame.valid() || !clip.valid() || !visible.intersect(clip)) {
        visibility = View.INVISIBLE
        return false
    }

    val width = ceil(visible.width()).toInt()
    val height = ceil(visible.height()).toInt()
    val layout = layoutParams ?: FrameLayout.LayoutParams(width, height)
    if (layoutParams == null || layout.width != width || layout.height != height) {
        layout.width = width
        layout.height = height
        layoutParams = layout
    }
    x = visible.left
    y = visible.top

    val contentWidth = ceil(frame.width()).toInt()
    val contentHeight = ceil(frame.height()).toInt()
    val child = content.layoutParams
    if (child.width != contentWidth || child.height != contentHeight) {
        child.width = contentWidth
        child.height = contentHeight
        content.layoutParams = child
    }
    // Example: frame left 50 with clip left 80 puts the host at 80 and the content at -30, hiding
    // its first 30 pixels.
    content.x = frame.left - visible.left
    content.y = frame.top - visible.top
    visibility = View.VISIBLE
    return true
}

/**
 * NaN fails every comparison, so NaN, infinite or out-of-range edges and empty rects are all
 * invalid.
 */
internal fun RectF.valid() = listOf(left, top, right, bottom).all {
    abs(it) <= Float.MAX_VALUE && it in -1_000_000f..1_000_000f
} && width() > 0f && height() > 0f
