/*
 * Wraps a NativeUIWebReadiness as a function value whose invocation forwards the web view and both
 * callbacks to its draw method.
 */
package io.github.miretia.engine

import android.webkit.WebView

private class AwaitWebDrawReference(private val receiver: NativeUIWebReadiness) :
    (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        webView: WebView,
        current: () -> Boolean,
        completed: (Boolean) -> Unit,
    ) = receiver.draw(webView, current, completed)
}
