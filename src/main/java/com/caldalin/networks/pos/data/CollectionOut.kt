/*
 * Serializable collection record: amounts stay strings, and pending_amount becomes null when the
 * input leaves it out.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionOut(
    val id: String,
    val amount: String,
    val pending_amount: String? = null,
    val status: String,
    val created_at: String,
    val network_id: String,
    val network_name: String
)
