/*
 * Checks that making a projection adds one document-start script with the runtime, limited to the
 * default localhost origins, and also runs that script in the page already loaded. A connect
 * request gets a keyed reply only from an allowed origin in the main frame.
 */
package io.github.miretia.engine

import org.chromium.support_lib_glue.WebViewProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectionCreationTest {
    @Test
    fun aProjectionAddsItsRuntimeAndAnswersConnectFromAllowedOriginsOnly() {
        val page = ProjectionHarness()
        NativeUIProjection.install(page.webView)
        NativeUIProjection(page.activity.window, page.webView, "Example", "#native", view = { page.nativeView })

        val script = WebViewProviderStandIn.scripts(page.webView).single()
        assertEquals(listOf("https://localhost", "http://localhost"), script.originRules)
        assertTrue(script.source.contains("globalThis.WebViewNativeUIEngineRuntime = {"))
        // The first evaluation carries the script source, so a page that has already started gets
        // the runtime as well.
        assertTrue(page.evaluations().first().contains(script.source))

        val key = "${page.id()}:page:1"
        page.post(key, "connect", from = "https://elsewhere.test")
        page.post(key, "connect", mainFrame = false)
        page.idle(100)
        assertTrue(page.replies().all { it.isNull(1) })
        page.post(key, "connect")
        page.until { page.replies().any { it.opt(1) == key } }
        assertEquals("native", page.replies().last().getJSONObject(2).getString("destination"))
    }
}
