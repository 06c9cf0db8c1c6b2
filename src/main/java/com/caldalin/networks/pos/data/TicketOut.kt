/*
 * Serializable holder for one ticket string, empty when the field is missing.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketOut(val ticket: String = "")
