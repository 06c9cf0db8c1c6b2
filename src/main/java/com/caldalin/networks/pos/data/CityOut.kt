/*
 * Serializable city record that holds only an id and a name, both strings.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class CityOut(
    val id: String,
    val name: String
)
