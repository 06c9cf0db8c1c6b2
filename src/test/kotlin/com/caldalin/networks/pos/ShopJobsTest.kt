package com.caldalin.networks.pos

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.caldalin.networks.pos.data.PosApi
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Shop, ledger and session helpers shared by ShopJobsTest and ShopRulesTest. */
abstract class ShopHarness : AppHarness() {
    fun home() = until { it.homeReady && it.links.size == 3 }
    fun link(id: String) = vm.ui.value.links.first { it.network_id == id }
    /** Scrolls the screen's list to the node with [text] (lazy rows off screen are not composed). */
    fun seen(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    fun buyButtons() = rule.onAllNodes(hasText("شراء") and hasClickAction())
    fun clip() = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /** Opens net-1's shop from the networks tab. */
    fun shop() { signIn(); net1(); node("300 ريال") }
    /** Opens net-1, the last card of the networks tab's lazy list. */
    fun net1() { home(); rule.onNode(hasScrollToKeyAction()).performScrollToKey("link-1"); tap("شبكة النور") }
    /** Buys [qty] cards of net-1's "يوم" (300, cost 255) through the confirm dialog. */
    fun buyDay(qty: Int = 1) {
        repeat(qty - 1) { tap("+") }
        node("$qty")
        buyButtons()[1].performClick()
        node("شراء $qty من فئة 300 ريال.\nتكلفتك ${"%,d".format(Locale.US, 255 * qty)} ريال، وسعر البيع للزبون ${"%,d".format(Locale.US, 300 * qty)} ريال.")
        inDialog("شراء")
        node("الكروت")
    }
}

class ShopJobsTest : ShopHarness() {
    @Test fun shopBuysAfterTheTotalsShowsCardsToCopyAndRefreshesTheStock() {
        signIn()
        click("شبكة السلام") // net-3 is inactive: its card does not open a shop
        node("متوقفة"); rule.waitForIdle(); assertNull(vm.ui.value.network)
        net1()
        node("300 ريال"); node("1500 ريال")
        buyButtons()[2].assertIsNotEnabled() // "أسبوع" has no stock
        node("نفدت")
        node("−").assertIsNotEnabled()
        buyDay(4)
        listOf("39962626", "17933677", "22175294", "09375836").forEach { seen(it) }
        rule.onAllNodesWithContentDescription("نسخ")[0].performClick()
        assertEquals("09375836 / 0494  شبكة النور", clip()) // codes are copied as shown: leading zeros stay
        seen("نسخ 4 كروت / إيصال واحد"); tap("نسخ 4 كروت / إيصال واحد")
        val sheet = clip()!!
        assertTrue(sheet, sheet.startsWith("1) 09375836 / 0494  (300 ر.ي)\n") && "4) 39962626 / 2013" in sheet && "الإجمالي: 1,020" in sheet)
        seen("رجوع للبيع الجديد"); tap("رجوع للبيع الجديد")
        rule.waitUntil(10_000) { count("نفدت") == 2 } // the server's "يوم" stock is gone and the tiles refreshed
        buyButtons()[1].assertIsNotEnabled()
        buyButtons()[0].assertIsEnabled()
        repeat(96) { tap("+") }
        node("100"); node("+").assertIsNotEnabled()
    }

    @Test fun ledgerShowsOwedByDayPagesToTheEndOpensReceiptsAndShowsANewSale() {
        shop()
        rule.onNodeWithContentDescription("السجل").performClick()
        node("الرصيد المتبقي"); node("2,100"); seen("أمس")
        val list = rule.onNode(hasScrollToKeyAction())
        list.performScrollToKey("e25") // the last entry of the first page (25 of 34)
        until { it.history.size == 34 && !it.historyLoading }
        list.performScrollToKey("e34")
        // The oldest entry (116 hours before the stub's start) sits under its date.
        val oldest = Instant.parse(vm.ui.value.history.last().created_at)
        seen(SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(Date.from(oldest)))
        rule.waitForIdle(); assertEquals(34, vm.ui.value.history.size)
        list.performScrollToKey("e23")
        tap("تحصيل")
        node("مبلغ التحصيل"); node("1,500 ريال")
        back()
        node("شراء كروت")
        buyDay()
        seen("رجوع للبيع الجديد"); tap("رجوع للبيع الجديد")
        rule.onNodeWithContentDescription("السجل").performClick()
        node("2,355") // 2,100 + the new sale's 255
        tap("مبيعة")
        node("سعر البيع للزبون"); node("300 ريال"); node("تكلفة الشراء"); node("255 ريال")
    }

    @Test fun sessionEndedByTheServerReturnsToSignInAndBackAsksBeforeLeaving() {
        node("دخول"); back()
        node("هل أنت متأكد أنك تريد الخروج؟")
        inDialog("تراجع")
        waitGone("الخروج من التطبيق")
        signIn(); home()
        back(); inDialog("تراجع")
        waitGone("الخروج من التطبيق")
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("link-1")
        runBlocking { // the password is reset from another phone: the server ends every session
            val api = PosApi(); val base = server.baseUrl
            val ticket = api.verifyForgot(base, api.forgotPassword(base, SEED_PHONE).challenge, server.lastCode(SEED_PHONE)!!)
            api.resetPassword(base, ticket, "secret2")
        }
        tap("شبكة النور")
        node("ادخل برقم الجوال وكلمة السر.")
        assertNull(vm.token.value)
        back(); inDialog("خروج")
        assertTrue(rule.activity.isFinishing)
    }
}
