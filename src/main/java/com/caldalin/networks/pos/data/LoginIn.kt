/*
 * Serializable login payload of phone and password, with android_id optional.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginIn(
    val phone: String,
    val password: String,
    val android_id: String = "",
)
