/*
 * Serializable category record with amounts kept as strings; an absent available field decodes as
 * false.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryOut(
    val id: String,
    val name: String,
    val face_amount: String,
    val pos_cost: String,
    val available: Boolean = false
)
