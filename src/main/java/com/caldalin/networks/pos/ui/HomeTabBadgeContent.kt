/*
 * Draws a home tab icon with a badge count: the collections size for Collections, the pending link
 * count for Networks, and zero for every other tab.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.runtime.Composable

import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.LinkOut

internal class HomeTabBadgeContent(
    private val item: HomeTab,
    private val selected: Boolean,
    private val ui: PosUi,
    private val pending: List<LinkOut>,
)  {
    @Composable
    operator fun invoke() {
        BadgedIcon(
            icon = item.icon(selected),
            badgeCount = when (item) {
                HomeTab.Collections -> ui.collections.size
                HomeTab.Networks -> pending.size
                else -> 0
            },
        )
    }
}
