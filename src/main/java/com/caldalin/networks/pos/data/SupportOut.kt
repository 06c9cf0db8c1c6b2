/*
 * Serializable holder for one whatsapp string, empty when the field is missing.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportOut(val whatsapp: String = "")
