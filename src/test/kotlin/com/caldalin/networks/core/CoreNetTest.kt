package com.caldalin.networks.core

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.JsonHttp
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.core.ui.rateLimitText
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** core/net and core/ui rules (issue 3). */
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

    private val host = InetAddress.getLoopbackAddress()
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()!!
    private fun waitLeft(e: Throwable) = retryUntilMillis(e) - System.currentTimeMillis()

    /** Non-2xx -> ApiException with the server's detail and its wait, from the body or the Retry-After header. */
    @Test fun jsonHttpMapsErrorReplies() {
        val srv = HttpServer.create(InetSocketAddress(host, 0), 0)
        srv.createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/wait" -> 429 to """{"detail":"rate_limited","retry_after":7}"""
                "/down" -> 503.also { ex.responseHeaders.add("Retry-After", "3") } to "<html>down</html>"
                "/otp" -> 400 to """{"detail":"invalid_otp"}"""
                else -> 200 to ex.requestHeaders.getFirst("Authorization").orEmpty()
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.start()
        try {
            val base = "http://${host.hostAddress}:${srv.address.port}"
            val http = JsonHttp()
            val wait = failure { http.post("$base/wait", "{}") } as ApiException
            assertEquals(429, wait.code)
            assertEquals("rate_limited", wait.detail)
            assertTrue(waitLeft(wait) in 5_000..7_000)
            assertEquals("محاولات كثيرة. حاول لاحقًا", wait.uiMessage())
            val down = failure { http.get("$base/down") } as ApiException
            assertEquals(503, down.code)
            assertEquals("", down.detail)
            assertTrue(waitLeft(down) in 1_000..3_000)
            assertEquals("خطأ في السيرفر. حاول لاحقًا", down.uiMessage())
            val otp = failure { http.post("$base/otp", "{}", "tok") } as ApiException
            assertEquals("رمز التحقق غير صحيح", otp.uiMessage())
            assertEquals(0L, retryUntilMillis(otp))
            assertEquals("Bearer tok", runBlocking { http.get("$base/ok", "tok") })
        } finally {
            srv.stop(0)
        }
    }

    /** The other failures a screen shows: session end, no connection, the repository's check messages, the rest. */
    @Test fun uiMessageOfOtherFailures() {
        assertEquals("انتهت الجلسة. سجّل الدخول من جديد", SessionExpired().uiMessage())
        val closed = ServerSocket(0, 1, host).use { it.localPort }
        val offline = failure { JsonHttp().get("http://${host.hostAddress}:$closed/pos/v1/me") }
        assertEquals("تعذر الاتصال بالسيرفر. تحقق من الاتصال", offline.uiMessage())
        assertEquals(0L, retryUntilMillis(offline))
        assertEquals("تعذر إرسال رمز التحقق", failure { check(false) { "تعذر إرسال رمز التحقق" } }.uiMessage())
        assertEquals("تعذر إتمام العملية", RuntimeException("boom").uiMessage())
    }

    @Test fun normalizeBaseUrl() {
        assertEquals("http://localhost:8000", "  localhost:8000/ ".normalizeBaseUrl())
        assertEquals("https://pos.example.com/api", "https://pos.example.com/api/".normalizeBaseUrl())
        assertEquals("", "   ".normalizeBaseUrl())
    }

    /** A countdown read in composition changes by itself and ends at the deadline. */
    @Test fun rateLimitTextEndsByItself() {
        // The test clock drives the composable's own ticks; the deadline is wall-clock time.
        compose.mainClock.autoAdvance = false
        var until = 0L
        compose.setContent {
            until = remember { System.currentTimeMillis() + 2_000 }
            Text(rateLimitText(until) ?: "انتهى")
        }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("محاولات كثيرة. حاول بعد", substring = true).assertExists()
        Thread.sleep(until + 100 - System.currentTimeMillis())
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("انتهى").assertExists()
    }
}
