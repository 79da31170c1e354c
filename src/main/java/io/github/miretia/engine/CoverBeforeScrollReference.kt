/*
 * Exposes NativeUIProjection.coverBeforeScroll as a function value taking a drag, passing each
 * call straight through.
 */
package io.github.miretia.engine

private class CoverBeforeScrollReference(private val receiver: NativeUIProjection) :
    (NativeUIWindowInteraction.Drag) -> Unit {
    override fun invoke(drag: NativeUIWindowInteraction.Drag) {
        receiver.coverBeforeScroll(drag)
    }
}
