package com.caldalin.networks.pos

/** Which step of the forgot-password flow is showing. */
enum class ResetStep { None, Phone, Otp, New }
