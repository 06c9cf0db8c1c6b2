package com.caldalin.networks.pos

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules jobs 1-3 rest on, driving PosViewModel against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @get:Rule val stub = StubServerRule()
    private val server get() = stub.server
    private val vm by lazy { PosViewModel(ApplicationProvider.getApplicationContext()) }

    /** Idles the main looper until [done] holds for the state (the repository works on IO). */
    private fun until(done: (PosUi) -> Boolean): PosUi {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val u = vm.ui.value
            if (done(u)) return u
            check(System.currentTimeMillis() < end) { "timed out at $u" }
            Thread.sleep(5)
        }
    }

    private fun settled() = until { !it.busy }

    private fun toCodeScreen(): PosUi {
        vm.setPhone(SEED_PHONE); vm.setPassword(SEED_PASSWORD); vm.login()
        return until { it.otpChallenge.isNotEmpty() }
    }

    /** gate: a failure shows its message, Otp opens the code screen as a sign-in, a wrong code its message, Ready signs in. */
    @Test fun gateRoutesSignInSteps() {
        vm.setPhone(SEED_PHONE); vm.setPassword("wrong1"); vm.login()
        var u = settled()
        assertEquals("رقم الهاتف أو كلمة السر غير صحيحة", u.error)
        assertEquals("", u.otpChallenge)

        u = toCodeScreen()
        assertEquals(OtpKind.Login, u.otpKind)
        assertNull(u.error)
        assertTrue(u.otpResendAt - System.currentTimeMillis() in 20_000..30_000)

        vm.setOtp("12"); vm.verifyOtp()
        u = settled()
        assertEquals("رمز التحقق غير صحيح", u.error)
        assertTrue(u.otpChallenge.isNotEmpty())
        assertNull(vm.token.value)

        vm.setOtp(server.lastCode(SEED_PHONE)!!); vm.verifyOtp()
        u = until { vm.token.value != null && !it.busy }
        assertEquals("", u.otpChallenge)
        assertEquals("", u.password)
    }

    /** A taken phone shows its message; a Register challenge verifies as a registration; back returns to the form. */
    @Test fun registerChallengeVerifiesAsRegistration() {
        vm.setRegistering(true); vm.setName("كشك السلام"); vm.setPhone(SEED_PHONE); vm.setPassword("pass123")
        vm.setCity("2"); vm.setLocation("الشارع العام")
        vm.register()
        assertEquals("رقم الهاتف مسجّل مسبقًا", settled().error)

        vm.setPhone("0920000007"); vm.register()
        assertEquals(OtpKind.Register, until { it.otpChallenge.isNotEmpty() }.otpKind)
        vm.clearOtp()
        val back = vm.ui.value
        assertEquals("", back.otpChallenge)
        assertEquals(OtpKind.Login, back.otpKind)
        assertTrue(back.registering)
        assertEquals("0920000007", back.phone)

        server.resendWaitSeconds = 0
        vm.register()
        assertEquals(OtpKind.Register, until { it.otpChallenge.isNotEmpty() }.otpKind)
        // The login endpoint refuses a registration challenge, so this signs in only if routed by kind.
        vm.setOtp(server.lastCode("0920000007")!!); vm.verifyOtp()
        until { vm.token.value != null && !it.busy }
    }

    /** Resend: a new code with its note; refused, the countdown takes the server's wait; failing without one, it stays. */
    @Test fun resendFailureKeepsTheCountdown() {
        val first = toCodeScreen()
        server.resendWaitSeconds = 0
        vm.resendOtp()
        var u = until { !it.busy && it.otpNote != null }
        assertEquals("أُرسل رمز جديد", u.otpNote)
        assertNotEquals(first.otpChallenge, u.otpChallenge)

        server.resendWaitSeconds = 100
        vm.resendOtp()
        u = settled()
        assertEquals("محاولات كثيرة. حاول لاحقًا", u.error)
        assertTrue(u.otpResendAt - System.currentTimeMillis() in 90_000..100_000)

        server.stop()
        vm.resendOtp()
        val down = settled()
        assertEquals("تعذر الاتصال بالسيرفر. تحقق من الاتصال", down.error)
        assertEquals(u.otpResendAt, down.otpResendAt)
        assertEquals(u.otpChallenge, down.otpChallenge)
    }

    /** Reset: a short or mismatched password is refused without a request; an expired ticket sends back to the start. */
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

        vm._ui.update { it.copy(passwordTicket = "spent-ticket") }
        vm.resetPassword("fresh99", "fresh99")
        val u = settled()
        assertEquals(ResetStep.None, u.resetStep)
        assertEquals("", u.passwordTicket)
        assertEquals("انتهت المهلة. ابدأ من جديد", u.error)
    }
}
