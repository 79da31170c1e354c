// A stand-in for the WebView's provider, with SupportLibReflectionUtil beside it: this shadow hands
// androidx.webkit the class loader that holds the stand-in, answers postVisualStateCallback on the
// main looper, keeps every script passed to evaluateJavascript, in order, and lays the WebView out as
// a plain View, where a provider would take its frame.
package org.chromium.support_lib_glue

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class StandInWebViewShadow : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        WebViewProviderStandIn.evaluated(webView, script, callback)
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewReflector::class.java, webView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    private interface ViewReflector {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }
}
