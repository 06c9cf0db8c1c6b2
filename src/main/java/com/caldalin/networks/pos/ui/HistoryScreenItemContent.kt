/*
 * Draws one lazy history row: the entry at the index is shown alongside a HistoryEntryOpener built
 * from that entry and the shared openDelegate state.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldalin.networks.pos.data.HistoryEntryOut

class HistoryScreenItemContent(
    private val items: List<HistoryEntryOut>,
    private val openDelegate: MutableState<HistoryEntryOut?>,
)  {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val e = items[index]
        // Keyed on the entry, so recomposition reuses the opener until a different entry lands in
        // this slot.
        val open = remember(e) { HistoryEntryOpener(e, openDelegate) }
        HistoryMoveRow(e, open)
    }
}
