/*
 * Wraps NativeUIProjection.restoreForContact as a function value, forwarding the motion event and
 * callback and returning its Boolean result.
 */
package io.github.miretia.engine

import android.view.MotionEvent

private class RestoreForContactReference(private val receiver: NativeUIProjection) :
    (MotionEvent, (Boolean) -> Unit) -> Boolean {
    override fun invoke(
        event: MotionEvent,
        callback: (Boolean) -> Unit,
    ) = receiver.restoreForContact(event, callback)
}
