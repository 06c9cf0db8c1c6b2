package com.caldalin.networks.pos

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.caldalin.networks.pos.data.PosApi
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HomeRulesTest : HomeHarness() {
    @After fun noCounter() = ResponseCache.setDefault(null)

    /** Holds the app's next request to a path ending in [suffix] until released (the JDK asks the cache first). */
    private fun hold(suffix: String) = CountDownLatch(1).also { gate ->
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? {
                if (uri.path.endsWith(suffix)) gate.await()
                return null
            }
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
    }

    @Test fun decisionsShowAtOnceAndRollBackWhenTheServerRefuses() {
        signIn(); home()
        runBlocking { app.repository.decideLink("link-2", true) } // decided elsewhere: a reject is now 409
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
        runBlocking { app.repository.decideLink("link-2", true) }
        vm.ensureHome(); vm.refresh()
        assertFalse(vm.ui.value.refreshing) // neither fetches again in this sign-in
        node("يريد الربط بنقطتك")
        rule.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        waitGone("يريد الربط بنقطتك", true)
        node("3")
        assertEquals(2, fetches.get()) // the sign-in's fetch and the pull
        vm.logout()
        until { vm.token.value == null }
        enter()
        assertEquals(3, fetches.get()) // a new sign-in fetches once again
    }

    @Test fun signOutResetsTheSessionAndClearsThePhoneOnlyOnLogout() {
        signIn(); home()
        vm.logout()
        until { vm.token.value == null && it.phone == "" }
        with(vm.ui.value) { assertEquals(PosUi(url = url, supportWhatsapp = supportWhatsapp), this) }
        enter()
        // The server ends the session (e.g. the password changed elsewhere): the next call gets 401.
        runBlocking { PosApi().logout(server.baseUrl, vm.token.value!!) }
        vm.pullRefresh()
        node("ادخل برقم الجوال وكلمة السر.")
        assertEquals(SEED_PHONE, fieldText("رقم الجوال"))
        with(vm.ui.value) { assertEquals(emptyList<Any>(), links); assertNull(me) }
    }
}
