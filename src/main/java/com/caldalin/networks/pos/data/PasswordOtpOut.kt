/*
 * Serializable reply to a password-change code request: the challenge, the debug flag and the
 * seconds before a resend is allowed, each with a default.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordOtpOut(
    val challenge: String = "",
    val debug: Boolean = false,
    val resend_after: Int = 0
)
