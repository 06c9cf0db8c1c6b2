package com.caldalin.networks.pos

/** Which step of the change-password screen is showing. */
enum class PasswordStep { None, Otp, New }
