/*
 * Profile reply model for kotlinx.serialization; only city_id can be null, and any other missing
 * field decodes as an empty string.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class MeOut(
    val name: String = "",
    val phone_number: String = "",
    val city: String = "",
    val city_id: String? = null,
    val location: String = ""
)
