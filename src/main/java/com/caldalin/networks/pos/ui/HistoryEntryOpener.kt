/*
 * The click action of one history row: it makes its entry the open one, which shows that entry's
 * receipt sheet on the history screen.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.runtime.MutableState
import com.caldalin.networks.pos.data.HistoryEntryOut

internal class HistoryEntryOpener(
    private val entry: HistoryEntryOut,
    private val open: MutableState<HistoryEntryOut?>,
) : () -> Unit {
    override fun invoke() {
        open.value = entry
    }
}
