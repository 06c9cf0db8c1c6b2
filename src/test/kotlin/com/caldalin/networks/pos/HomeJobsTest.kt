package com.caldalin.networks.pos

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.caldalin.networks.pos.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home helpers shared by HomeJobsTest and HomeRulesTest. */
abstract class HomeHarness : AppHarness() {
    val app get() = RuntimeEnvironment.getApplication() as PosApp
    fun home() = until { it.homeReady && it.links.isNotEmpty() }
    /** Signs in again; the stub may send the next code at once. */
    fun enter(password: String = SEED_PASSWORD) {
        server.resendWaitSeconds = 0; signIn(password = password); home()
    }
    /** The count on a home tab's badge ("" when none): the text in the tab besides its label. */
    fun badge(tab: String) = rule.onAllNodes(hasAnyAncestor(isSelectable() and hasAnyChild(hasText(tab))), true)
        .fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        .map { it.text }.minus(tab).joinToString()
    /** Pulls the home list down and waits for the reload, which brings a new copy of the profile. */
    fun pull() {
        val shown = vm.ui.value.me
        rule.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        until { it.me !== shown && !it.refreshing }
    }
}

class HomeJobsTest : HomeHarness() {
    @Test fun networksAcceptMovesRequestToMyNetworksWhichOpenTheShop() {
        signIn(); home()
        assertEquals("1", badge("الشبكات")) // one pending request
        click("قبول")
        pull()
        waitGone("طلبات الربط", true) // still accepted after a pull
        assertEquals("", badge("الشبكات"))
        click("شبكة الأمل")
        waitText("250 ريال") // its shop lists net-2's own categories
    }

    @Test fun networksRejectAsksFirstThenDropsTheRequest() {
        signIn(); home()
        click("رفض")
        node("لن تبيع كروت هذه الشبكة", true)
        inDialog("تراجع")
        waitGone("لن تبيع كروت هذه الشبكة", true)
        click("رفض")
        inDialog("رفض")
        pull()
        waitGone("شبكة الأمل", true) // still gone after a pull
    }

    @Test fun collectionsApproveRejectAfterConfirmAndCorrectedNote() {
        signIn(); home()
        tap("التحصيل")
        node("2 تحصيلة")
        node("بدلاً من 2,000", true) // col-1: 1800 pending instead of 2000
        click("موافقة") // the first card is col-1, approved with no question
        waitGone("بدلاً من", true)
        node("1 تحصيلة")
        click("رفض")
        node("رفض التحصيل")
        inDialog("رفض")
        pull()
        node("لا تحصيل بانتظارك") // the server kept both decisions
    }

    @Test fun accountShowsProfileKeepsThemeOpensSupportAndLogsOut() {
        signIn(); home()
        tap("الحساب")
        listOf("بقالة الريان", SEED_PHONE, "صنعاء", "شارع الستين").forEach { node(it) }
        click("داكن")
        node("المظهر الداكن")
        assertEquals("dark", SettingsStore(app).themeMode.value) // what a new process reads
        click("تواصل مع خدمة العملاء")
        assertEquals("https://wa.me/967700000000", shadowOf(app).nextStartedActivity.dataString)
        click("تسجيل الخروج")
        node("هل تريد الخروج من حساب النقطة على هذا الجهاز؟")
        inDialog("خروج")
        node("ادخل برقم الجوال وكلمة السر.")
        assertEquals("", fieldText("رقم الجوال"))
        // The sign-in header's toggle goes on from the stored choice.
        rule.onNodeWithContentDescription("المظهر الداكن").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("يتبع إعداد الجهاز").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("system", vm.themeMode.value)
    }

    @Test fun editProfileSavesOnlyAChangeAndShowsIt() {
        signIn(); home()
        tap("الحساب")
        rule.onNodeWithContentDescription("تعديل الملف الشخصي").performClick()
        node("حفظ").assertIsNotEnabled()
        type("اسم النقطة", "بقالة الفجر")
        node("حفظ").assertIsEnabled()
        type("الموقع", "شارع الزبيري")
        tap("المدينة")
        tap("عدن")
        click("حفظ")
        waitGone("تعديل البيانات") // the editor closes once the server saved
        listOf("بقالة الفجر", "عدن", "شارع الزبيري").forEach { node(it) }
        pull()
        listOf("بقالة الفجر", "عدن", "شارع الزبيري").forEach { node(it) }
    }

    @Test fun changePasswordSignsOutWithTheNoteAndTheNewPasswordSignsIn() {
        signIn(); home()
        tap("الحساب")
        click("تغيير كلمة السر الخاصة بحسابك")
        inDialog("موافق")
        waitText("رمز التحقق")
        type("رمز التحقق", server.lastCode(SEED_PHONE)!!)
        click("تأكيد")
        type("كلمة السر الجديدة", "newpass1")
        type("أعد كتابة كلمة السر", "newpass1")
        click("حفظ كلمة السر")
        node("تم تغيير كلمة السر. سجّل الدخول من جديد")
        assertEquals(SEED_PHONE, fieldText("رقم الجوال"))
        enter("newpass1")
    }
}
