/*
 * Serializable body that sets a new password with the ticket a verified code gave.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordIn(val ticket: String, val new_password: String)
