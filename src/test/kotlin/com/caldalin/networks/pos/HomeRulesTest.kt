package com.caldalin.networks.pos

import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.caldalin.networks.pos.data.PosApi
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeRulesTest : HomeHarness() {
    @After fun noCounter() = ResponseCache.setDefault(null)

    /** Holds the app's next request to a path ending in [suffix] until released (the JDK asks the cache first). */
    private fun hold(suffix: String) = CountDownLatch(1).also { gate ->
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? {
                if (uri.path.endsWith(suffix)) gate.await(10, SECONDS)
                return null
            }
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
    }

    /** The request is decided from another phone. */
    private fun acceptElsewhere() = runBlocking { PosApi().decideLink(server.baseUrl, vm.token.value!!, "link-2", true) }

    @Test fun decisionsShowAtOnceAndRollBackWhenTheServerRefuses() {
        signIn(); home()
        acceptElsewhere() // a reject is now 409
        val links = vm.ui.value.links
        var held = hold("link-2/reject")
        vm.decideLink(links.first { it.id == "link-2" }, false)
        assertEquals("rejected", vm.ui.value.links.first { it.id == "link-2" }.status)
        held.countDown()
        node("تم البت في هذا الطلب مسبقًا")
        assertEquals(links, vm.ui.value.links) // the request is pending again

        val rows = vm.ui.value.collections
        server.stop()
        held = hold("col-2/accept")
        vm.decideCollection(rows[1], true)
        assertEquals(listOf(rows[0]), vm.ui.value.collections)
        held.countDown()
        until { it.error == "تعذر الاتصال بالسيرفر. تحقق من الاتصال" }
        assertEquals(rows, vm.ui.value.collections)
    }

    @Test fun homeLoadsOncePerSignInAndPullReloadsTheServersData() {
        // Counts the app's GET /links requests (the JDK asks the response cache before each one).
        val fetches = AtomicInteger()
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? {
                if (uri.path.endsWith("/links")) fetches.incrementAndGet()
                return null
            }
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
        signIn(); home()
        acceptElsewhere()
        vm.ensureHome(); vm.refresh()
        assertFalse(vm.ui.value.refreshing) // neither fetches again in this sign-in
        node("يريد الربط بنقطتك")
        pull()
        waitGone("يريد الربط بنقطتك", true)
        assertEquals(2, fetches.get()) // the sign-in's fetch and the pull
        vm.logout()
        until { vm.token.value == null }
        enter()
        assertEquals(3, fetches.get()) // a new sign-in fetches once again
        // The app reopened while signed in: its new view model fetches once, from the stored session.
        ActivityScenario.launch(MainActivity::class.java).use { reopened ->
            lateinit var again: PosViewModel
            reopened.onActivity { again = ViewModelProvider(it)[PosViewModel::class.java] }
            rule.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); again.ui.value.homeReady }
        }
        assertEquals(4, fetches.get())
    }

    /** A wait the server asked for hides no error that comes after it ran out. */
    @Test fun anErrorAfterAWaitRanOutShows() {
        signIn(); home()
        server.resendWaitSeconds = 3
        runBlocking { PosApi().sendPasswordOtp(server.baseUrl, vm.token.value!!) } // a code just went out
        tap("الحساب")
        click("تغيير كلمة السر الخاصة بحسابك"); inDialog("موافق")
        node("محاولات كثيرة. حاول بعد", true)
        waitGone("محاولات كثيرة. حاول بعد", true)
        server.stop()
        vm.pullRefresh()
        node("تعذر الاتصال بالسيرفر. تحقق من الاتصال")
    }

    /** Logging out leaves nothing of the session: lists, profile, flags and the phone go back to a fresh state. */
    @Test fun logoutLeavesNoSessionState() {
        signIn(); home()
        vm.logout()
        until { !it.homeReady }
        with(vm.ui.value) { assertEquals(PosUi(url = url, supportWhatsapp = supportWhatsapp), this) }
    }
}
