package com.caldalin.networks.pos

/** What the code screen is verifying — a sign-in or a brand-new account. */
enum class OtpKind { Login, Register }
