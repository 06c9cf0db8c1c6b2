package com.caldalin.networks.pos

/** Which step of the change-password screen is showing. */
internal enum class PasswordStep { None, Otp, New }
