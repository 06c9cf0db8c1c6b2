package com.caldalin.networks.pos

import com.caldalin.networks.pos.data.PosApi
import com.caldalin.networks.pos.data.PurchaseIn
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopRulesTest : ShopHarness() {
    @After fun online() = ResponseCache.setDefault(null)

    @Test fun historyPagingSkipsBusyAndEndDropsAnotherNetworksPageAndKeepsTheFirstOwed() {
        signIn(); home()
        vm.openNetwork(link("net-1")); until { it.categories.size == 3 }
        vm.showHistory(); vm.openNetwork(link("net-3")) // net-1's page lands while net-3 is open
        until { !it.historyLoading && it.categories.size == 1 }
        with(vm.ui.value) { assertEquals(emptyList<Any>(), history); assertNull(historyOwed) }
        vm.openNetwork(link("net-1")); vm.showHistory()
        assertTrue(vm.ui.value.historyLoading) // the dropped page was not cached either
        until { it.history.size == 25 && !it.historyLoading }
        assertEquals("2100.00", vm.ui.value.historyOwed)
        // A sale from another phone: the server's owed moves on.
        runBlocking { PosApi().purchase(server.baseUrl, vm.token.value!!, "net-1", PurchaseIn("cat-11", 1, "elsewhere")) }
        vm.loadMoreHistory(); vm.loadMoreHistory() // the second is ignored while the first loads
        until { !it.historyLoading }
        with(vm.ui.value) {
            assertEquals(34, history.map { it.id }.distinct().size); assertEquals(34, history.size)
            assertEquals("2100.00", historyOwed); assertFalse(historyHasMore)
        }
        vm.loadMoreHistory() // at the end: no request
        assertFalse(vm.ui.value.historyLoading)
        vm.pullRefresh() // a pull reloads the first page with the server's owed
        until { !it.refreshing && it.historyOwed == "2185.00" }
        assertEquals(25, vm.ui.value.history.size)
    }

    /** The cards sold show even when the stock reload after the sale fails. */
    @Test fun cardsShowWhenTheReloadAfterTheSaleFails() {
        shop()
        ResponseCache.setDefault(object : ResponseCache() { // the JDK asks the cache before each request
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? =
                if (!uri.path.endsWith("/categories")) null else object : CacheResponse() { // a 503 for the reload
                    override fun getHeaders() = mapOf<String?, List<String>>(null to listOf("HTTP/1.1 503 Service Unavailable"))
                    override fun getBody() = "{}".byteInputStream()
                }
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
        buyDay()
        assertEquals(1, vm.ui.value.cards.size)
    }

    /** Only a 401 ends the session: a 403 shows its message and keeps it. */
    @Test fun a403KeepsTheSession() {
        signIn(); home()
        vm.openNetwork(link("net-2")) // its link is still pending: the server answers 403
        node("هذه الشبكة غير مرتبطة بحسابك")
        assertNotNull(vm.token.value)
    }
}
