/*
 * Draws the accepted networks section header, adding a neutral pill with the accepted count only
 * when that list is not empty.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldalin.networks.pos.data.LinkOut

internal class NetworksTabAcceptedItem(
    private val accepted: List<LinkOut>,
)  {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("شبكاتي") {
            if (accepted.isNotEmpty()) Pill(accepted.size.toString(), Tone.Neutral)
        }
    }
}
