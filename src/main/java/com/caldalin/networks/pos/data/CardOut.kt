/*
 * Serializable card record; the snake_case property names are the serialized keys, and every value
 * is a string.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class CardOut(
    val username: String,
    val password: String,
    val face_amount: String,
    val pos_cost: String,
    val category_name: String,
)
