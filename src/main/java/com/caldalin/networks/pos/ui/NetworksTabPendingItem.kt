/*
 * Draws the pending links section header with a Warn pill holding the pending count; the pill
 * shows even when the count is zero.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldalin.networks.pos.data.LinkOut

internal class NetworksTabPendingItem(
    private val pending: List<LinkOut>,
)  {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("طلبات الربط") { Pill(pending.size.toString(), Tone.Warn) }
    }
}
