package io.github.miretia.engine

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

internal class NativeUIClippedView(val content: View) : FrameLayout(content.context) {
    var interaction: ((Boolean) -> Unit)? = null

    init {
        // Clips content that lies beyond this view, which place() sizes to the visible area only.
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
        // A DOWN that no child handled gets no further events, so the interaction is ended here.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !handled) {
            interaction?.invoke(false)
        }
        return handled
    }

    fun place(frame: RectF, clip: RectF) =
        placeClippedContent(content, frame, clip)
}
