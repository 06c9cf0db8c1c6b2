/*
 * Enum of stages: seven login and password steps, then four main sections.
 */
package com.caldalin.networks.pos.ui

// ----- stages -----

internal enum class Stage {
    Login, Otp, ForgotPhone, ResetOtp, ResetNew, PasswordOtp, PasswordNew,
    Home, Shop, History, Cards,
}
