package io.github.miretia.engine

import android.view.MotionEvent

/**
 * Function object forwarding to NativeUIProjection.restoreForContact and returning its result.
 */
private class RestoreForContactReference(private val receiver: NativeUIProjection) :
    (MotionEvent, (Boolean) -> Unit) -> Boolean {
    override fun invoke(
        p1: MotionEvent,
        p2: (Boolean) -> Unit,
    ) = receiver.restoreForContact(p1, p2)
}
