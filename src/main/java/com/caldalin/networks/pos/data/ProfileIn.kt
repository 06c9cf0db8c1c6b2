/*
 * Serializable profile edit: the point's name, city id and location.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileIn(val name: String, val city_id: String, val location: String)
