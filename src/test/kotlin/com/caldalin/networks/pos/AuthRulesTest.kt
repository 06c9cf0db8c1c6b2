package com.caldalin.networks.pos

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.caldalin.networks.pos.data.PosApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of sign-in, registration and reset, from MainActivity against the stub server. */
class AuthRulesTest : AppHarness() {
    private fun settled(): PosUi { until { !it.busy }; return vm.ui.value }

    /** The code screen: back returns to the form with the phone kept; after the countdown a resend sends a new code, which signs in while the old one is refused. */
    @Test fun codeScreenBackKeepsThePhoneAndResendSendsANewCode() {
        server.resendWaitSeconds = 1 // a 1 s countdown, after which the stub sends a code again
        type("رقم الجوال", SEED_PHONE); type("كلمة السر", SEED_PASSWORD)
        click("دخول")
        node("إعادة إرسال الرمز") // waits the countdown out
        rule.onNodeWithContentDescription("رجوع").performClick()
        waitText("ادخل برقم الجوال وكلمة السر.")
        assertEquals(SEED_PHONE, fieldText("رقم الجوال"))
        click("دخول")
        waitText("رمز التحقق")
        val old = server.lastCode(SEED_PHONE)!!
        tap("إعادة إرسال الرمز")
        node("أُرسل رمز جديد")
        type("رمز التحقق", old); click("تأكيد")
        node("رمز التحقق غير صحيح")
        type("رمز التحقق", server.lastCode(SEED_PHONE)!!); click("تأكيد")
        waitText("الشبكات")
    }

    /** A refused resend takes the server's wait for its countdown; failing without one, the countdown and the code stay. */
    @Test fun resendFailureKeepsTheCountdown() {
        vm.setPhone(SEED_PHONE); vm.setPassword(SEED_PASSWORD); vm.login()
        until { it.otpChallenge.isNotEmpty() }
        val first = vm.ui.value // may resend 30 s after the code went out
        server.resendWaitSeconds = 100
        vm.resendOtp()
        val refused = settled()
        assertEquals("محاولات كثيرة. حاول لاحقًا", refused.error)
        assertTrue(refused.otpResendAt > first.otpResendAt + 60_000) // 100 s after the code, not 30

        server.stop()
        vm.resendOtp()
        val down = settled()
        assertEquals("تعذر الاتصال بالسيرفر. تحقق من الاتصال", down.error)
        assertEquals(refused.otpResendAt, down.otpResendAt)
        assertEquals(first.otpChallenge, down.otpChallenge)
    }

    /** Reset: a short or mismatched password is refused without a request; a spent ticket sends back to the start. */
    @Test fun resetBranches() {
        vm.setPhone(SEED_PHONE); vm.startReset(); vm.sendResetCode()
        until { it.resetStep == ResetStep.Otp }
        vm.setOtp(server.lastCode(SEED_PHONE)!!); vm.verifyResetCode()
        until { it.resetStep == ResetStep.New }

        // Checked at once, with nothing launched: a request would have set busy and cleared the error.
        vm.resetPassword("12345", "12345")
        assertEquals("كلمة السر يجب أن تكون 6 أحرف على الأقل", vm.ui.value.error)
        assertFalse(vm.ui.value.busy)
        vm.resetPassword("fresh99", "fresh98")
        assertEquals("كلمتا السر غير متطابقتين", vm.ui.value.error)
        assertFalse(vm.ui.value.busy)

        // The stub's ticket is used from another phone first, so the server refuses it as expired.
        runBlocking { PosApi().resetPassword(server.baseUrl, vm.ui.value.passwordTicket, "other99") }
        vm.resetPassword("fresh99", "fresh99")
        val u = settled()
        assertEquals(ResetStep.None, u.resetStep)
        assertEquals("", u.passwordTicket)
        assertEquals("انتهت المهلة. ابدأ من جديد", u.error)
    }
}
