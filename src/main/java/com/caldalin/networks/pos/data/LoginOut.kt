/*
 * Login reply model for kotlinx.serialization; any field missing from the input decodes as an
 * empty string, false or zero.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginOut(
    val token: String = "",
    val challenge: String = "",
    val otp_required: Boolean = false,
    val debug: Boolean = false,
    val resend_after: Int = 0
)
