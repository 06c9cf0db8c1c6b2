package com.caldalin.networks.core

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.JsonHttp
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.core.ui.rateLimitText
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** core/net and core/ui rules that the app's flows against the stub do not reach. */
@RunWith(RobolectricTestRunner::class)
class CoreNetTest {
    // createComposeRule's host activity is not in the app's manifest: register it with Robolectric first.
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
        }
    }
    val compose = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hostActivity).around(compose)

    /** A wait given only in the body's `retry_after`; a 5xx with an HTML body and a Retry-After header. */
    @Test fun jsonHttpMapsErrorReplies() {
        val host = InetAddress.getLoopbackAddress()
        val srv = HttpServer.create(InetSocketAddress(host, 0), 0)
        srv.createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/wait" -> 429 to """{"detail":"rate_limited","retry_after":7}"""
                else -> 503.also { ex.responseHeaders.add("Retry-After", "3") } to "<html>down</html>"
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.start()
        val base = "http://${host.hostAddress}:${srv.address.port}"
        /** The failure of [call] and the wait it carries, checked against the clock before and after the call. */
        fun failure(waitMillis: Long, call: suspend () -> Unit): ApiException {
            val before = System.currentTimeMillis()
            val e = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException
            assertTrue(retryUntilMillis(e) in before + waitMillis..System.currentTimeMillis() + waitMillis)
            return e
        }
        try {
            val wait = failure(7_000) { JsonHttp().post("$base/wait", "{}") }
            assertEquals("rate_limited", wait.detail)
            val down = failure(3_000) { JsonHttp().get("$base/down") }
            assertEquals(503, down.code)
            assertEquals("", down.detail)
            assertEquals("خطأ في السيرفر. حاول لاحقًا", down.uiMessage())
        } finally {
            srv.stop(0)
        }
    }

    /** A countdown read in composition ends by itself once its deadline has passed. */
    @Test fun rateLimitTextEndsByItself() {
        val shown = mutableListOf<String?>()
        compose.setContent {
            // The deadline is wall-clock time, taken in the same composition that first reads the text.
            val until = remember { System.currentTimeMillis() + 2_000 }
            val text = rateLimitText(until)
            SideEffect { shown += text }
            Text(text ?: "انتهى")
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("انتهى").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("محاولات كثيرة. حاول بعد 2 ث", shown.first())
    }
}
