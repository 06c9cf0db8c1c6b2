/*
 * Resends the OTP for the pending challenge through the register or login call chosen by otpKind,
 * then shows the returned step; other failures go to resendFailed.
 */
package com.caldalin.networks.pos

import com.caldalin.networks.core.net.AuthStep
import java.util.concurrent.CancellationException

/** Request a fresh OTP against the pending challenge. */
internal suspend fun PosViewModel.resendOtp(state: PosUi) {
    try {
        val step: AuthStep.Otp = if (state.otpKind == OtpKind.Register)
            repo.resendRegister(state.url, state.otpChallenge)
        else repo.resendLoginOtp(state.url, state.otpChallenge)
        showOtp(step, "\u0623\u064f\u0631\u0633\u0644 \u0631\u0645\u0632 \u062c\u062f\u064a\u062f")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        resendFailed(e)
    }
}
