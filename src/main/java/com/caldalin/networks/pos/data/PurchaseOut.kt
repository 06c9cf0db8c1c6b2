/*
 * Serializable list of CardOut values, left empty when the cards field is absent.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable data class PurchaseOut(val cards: List<CardOut> = emptyList())
