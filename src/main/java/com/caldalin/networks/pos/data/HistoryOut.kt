/*
 * Serializable page of history entries; absent fields decode as owed "0", no entries and a null
 * next_cursor.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryOut(
    val owed: String = "0",
    val entries: List<HistoryEntryOut> = emptyList(),
    // Cursor for the next page.
    val next_cursor: String? = null,
)
