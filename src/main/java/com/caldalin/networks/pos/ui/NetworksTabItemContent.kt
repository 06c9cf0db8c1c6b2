/*
 * Draws one lazy list slot as a LinkRequestCard for the link at the given index, passing it the
 * onDecide callback, which takes a link and a Boolean.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldalin.networks.pos.data.LinkOut

class NetworksTabItemContent(
    private val items: List<LinkOut>,
    private val onDecide: (LinkOut, Boolean) -> Unit,
)  {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        LinkRequestCard(items[index], onDecide)
    }
}
