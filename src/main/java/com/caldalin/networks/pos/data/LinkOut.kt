/*
 * Serializable record tied to a network; missing created_at decodes as empty, missing is_active as
 * true.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkOut(
    val id: String,
    val status: String,
    val created_at: String = "",
    val network_id: String,
    val network_name: String,
    val is_active: Boolean = true,
)
