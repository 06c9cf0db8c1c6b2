/*
 * Serializable purchase request: the category, the number of cards and an idempotency key.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

/** [idempotency_key] lets the server recognise a repeated purchase request. */
@Serializable
data class PurchaseIn(val category_id: String, val qty: Int, val idempotency_key: String)
