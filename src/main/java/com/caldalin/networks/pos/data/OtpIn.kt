package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpIn(val challenge: String, val otp: String)
