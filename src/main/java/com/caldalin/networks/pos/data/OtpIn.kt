/*
 * Serializable body of a code check: the pending challenge and the code the user typed.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpIn(val challenge: String, val otp: String)
