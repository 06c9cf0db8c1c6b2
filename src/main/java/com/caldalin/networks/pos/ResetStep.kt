package com.caldalin.networks.pos

/** Which step of the forgot-password flow is showing. */
internal enum class ResetStep { None, Phone, Otp, New }
