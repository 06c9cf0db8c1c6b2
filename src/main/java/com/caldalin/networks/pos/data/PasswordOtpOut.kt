package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordOtpOut(
    val challenge: String = "",
    val debug: Boolean = false,
    val resend_after: Int = 0
)
