/*
 * Private enum of stages: seven login and password steps, then four main sections.
 */
package com.caldalin.networks.pos.ui

// ----- stages -----

private enum class Stage {
    Login, Otp, ForgotPhone, ResetOtp, ResetNew, PasswordOtp, PasswordNew,
    Home, Shop, History, Cards,
}
