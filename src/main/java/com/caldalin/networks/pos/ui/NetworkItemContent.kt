/*
 * Renders one network card for a list position, looking up the LinkOut by index and passing it to
 * onOpen when the card is tapped.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.pos.data.LinkOut

internal class NetworkItemContent(
    private val items: List<LinkOut>,
    private val onOpen: (LinkOut) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val n = items[index]
        NetworkCard(n, NetworksTabLinkAction(onOpen, n))
    }
}
