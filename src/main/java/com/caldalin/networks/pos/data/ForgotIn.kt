/*
 * Serializable holder of a single, required phone string and nothing else.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class ForgotIn(val phone: String)
