package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordIn(val ticket: String, val new_password: String)
