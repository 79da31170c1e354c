package io.github.miretia.engine

import android.webkit.WebView

/**
 * Function object forwarding its three arguments to NativeUIWebReadiness.draw.
 */
private class AwaitWebDrawReference(private val receiver: NativeUIWebReadiness) :
    (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        p1: WebView,
        p2: () -> Boolean,
        p3: (Boolean) -> Unit,
    ) = receiver.draw(p1, p2, p3)
}
