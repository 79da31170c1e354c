// A stand-in for the WebView's provider, the Android System WebView, which Robolectric lacks and
// which is not rebuilt here. androidx.webkit loads this class through WebView.getWebViewClassLoader()
// (StandInWebViewShadow answers it) and talks to it through its org.chromium.support_lib_boundary
// interfaces. It keeps each WebView's document-start scripts and web message listeners, and lets a
// test play the page's part: WebViewProviderStandIn.postMessage delivers a message as the page's
// nativeUIEngine.postMessage(text) would.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features

object SupportLibReflectionUtil {
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler(
        "getSupportedFeatures" to { _ ->
            arrayOf(Features.DOCUMENT_START_SCRIPT, Features.WEB_MESSAGE_LISTENER)
        },
        "createWebView" to { arguments -> WebViewProviderStandIn.provider(arguments[0] as WebView) },
    )
}

// Answers each boundary method by its name; a method that no caller here uses fails loudly.
internal fun handler(vararg members: Pair<String, (Array<Any?>) -> Any?>): InvocationHandler {
    val answers = members.toMap()
    return InvocationHandler { _, method, arguments ->
        val answer = answers[method.name]
            ?: throw UnsupportedOperationException("${method.name} is not in the WebView stand-in")
        answer(arguments ?: emptyArray())
    }
}

object WebViewProviderStandIn {
    class Script(val source: String, val originRules: List<String>) {
        var removed = false
    }

    class Evaluation(val script: String, val callback: ValueCallback<String>?)

    private class Listener(val originRules: List<String>, val boundary: InvocationHandler)

    private class Provider {
        val scripts = mutableListOf<Script>()
        val listeners = linkedMapOf<String, Listener>()
        val evaluations = mutableListOf<Evaluation>()
        var handler: InvocationHandler? = null
    }

    private val providers = WeakHashMap<WebView, Provider>()

    private fun state(webView: WebView) = providers.getOrPut(webView) { Provider() }

    internal fun provider(webView: WebView): InvocationHandler {
        val provider = state(webView)
        return provider.handler ?: handler(
            "addDocumentStartJavaScript" to { arguments ->
                @Suppress("UNCHECKED_CAST")
                val script = Script(arguments[0] as String, (arguments[1] as Array<String>).toList())
                provider.scripts += script
                handler("remove" to { _ -> script.removed = true; null })
            },
            "addWebMessageListener" to { arguments ->
                @Suppress("UNCHECKED_CAST")
                provider.listeners[arguments[0] as String] =
                    Listener((arguments[1] as Array<String>).toList(), arguments[2] as InvocationHandler)
                null
            },
            "removeWebMessageListener" to { arguments -> provider.listeners.remove(arguments[0]); null },
        ).also { provider.handler = it }
    }

    /** The document-start scripts of this WebView that have not been removed, in order. */
    fun scripts(webView: WebView): List<Script> = state(webView).scripts.filterNot { it.removed }

    /** Every script passed to evaluateJavascript on this WebView, in order. */
    fun evaluations(webView: WebView): List<Evaluation> = state(webView).evaluations.toList()

    internal fun evaluated(webView: WebView, script: String, callback: ValueCallback<String>?) {
        state(webView).evaluations += Evaluation(script, callback)
    }

    /**
     * Delivers data as the page's `name.postMessage(data)` would from a frame of that origin; it
     * reaches the listener only when one of its origin rules matches. True when it was delivered.
     */
    fun postMessage(
        webView: WebView,
        name: String,
        data: String,
        origin: String,
        mainFrame: Boolean = true,
    ): Boolean {
        val listener = state(webView).listeners[name] ?: return false
        if (listener.originRules.none { matches(it, Uri.parse(origin)) }) return false
        val message = handler(
            "getData" to { _ -> data },
            "getPorts" to { _ -> emptyArray<InvocationHandler>() },
        )
        var peer: Any? = null
        val reply = handler(
            "getOrCreatePeer" to { arguments -> peer ?: (arguments[0] as Callable<*>).call().also { peer = it } },
            "postMessage" to { _ -> null },
        )
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebMessageListenerBoundaryInterface::class.java, listener.boundary,
        )!!.onPostMessage(webView, message, Uri.parse(origin), mainFrame, reply)
        return true
    }

    // A rule is "*", or scheme://host[:port] whose host may begin with "*." for any subdomain.
    private fun matches(rule: String, origin: Uri): Boolean {
        if (rule == "*") return true
        val allowed = Uri.parse(rule)
        val host = allowed.host ?: return false
        val originHost = origin.host ?: return false
        val hostMatches = if (host.startsWith("*.")) originHost.endsWith(host.substring(1))
        else originHost == host
        return allowed.scheme == origin.scheme && hostMatches && port(allowed) == port(origin)
    }

    private fun port(uri: Uri) = if (uri.port != -1) uri.port
    else if (uri.scheme == "https") 443 else if (uri.scheme == "http") 80 else -1
}
