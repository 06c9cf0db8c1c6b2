package com.caldalin.networks.pos

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.pos.data.CardOut
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.PosApi
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopRulesTest : ShopHarness() {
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
        runBlocking { vm.repo.purchase("net-1", "cat-11", 1, "elsewhere") } // the server's owed moves on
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

    @Test fun purchaseNeedsANetworkAndANumberAndCopiesCodesAsTheyAre() {
        signIn(); home()
        val hour = CategoryOut("cat-11", "ساعة", "100.00", "85.00", true)
        vm.buy(hour) // no network open
        vm.openNetwork(link("net-1")); until { it.categories.size == 3 }
        vm.setQty(""); vm.buy(hour) // no number
        assertFalse(vm.ui.value.busy)
        vm.setQty("1"); vm.buy(hour)
        until { it.cards.isNotEmpty() }
        assertEquals("53464097", vm.ui.value.cards.single().username) // the ignored calls bought nothing
        // Codes are copied as shown, not read as numbers.
        vm._ui.update { it.copy(cards = listOf("00120" to "0E5", "A07" to "1,5").map { (u, p) -> CardOut(u, p, "100.00", "85.00", "ساعة") }) }
        node("00120"); rule.onAllNodesWithContentDescription("نسخ")[0].performClick()
        assertEquals("00120 / 0E5  شبكة النور", clip())
        seen("نسخ 2 كروت / إيصال واحد"); tap("نسخ 2 كروت / إيصال واحد")
        assertTrue(clip()!!.startsWith("1) 00120 / 0E5  (100 ر.ي)\n2) A07 / 1,5  (100 ر.ي)\n"))
    }

    @Test fun a401EndsTheSessionOtherErrorsKeepIt() {
        signIn(); home()
        val e = assertThrows(ApiException::class.java) { runBlocking { vm.repo.categories("net-2") } } // pending link
        assertEquals(403, e.code); assertNotNull(vm.token.value)
        runBlocking { PosApi().logout(server.baseUrl, vm.token.value!!) } // the server ends the session
        assertThrows(SessionExpired::class.java) { runBlocking { vm.repo.me() } }
        assertNull(vm.token.value)
        until { it == PosUi(url = it.url, phone = SEED_PHONE, supportWhatsapp = it.supportWhatsapp) }
        node("ادخل برقم الجوال وكلمة السر.")
        assertThrows(SessionExpired::class.java) { runBlocking { vm.repo.links() } } // no token: no request
    }
}
