/*
 * Serializable history record: kind and created_at are required when decoding, while a missing id
 * or any optional field takes its declared default.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntryOut(
    val id: String = "",
    val kind: String,
    val created_at: String,
    val face_amount: String? = null,
    val pos_cost: String? = null,
    val category_name: String? = null,
    val amount: String? = null,
)
