/*
 * A no-argument click callback that hands one fixed link to onOpen.
 */
package com.caldalin.networks.pos.ui

import com.caldalin.networks.pos.data.LinkOut

internal class NetworksTabLinkAction(
    private val onOpen: (LinkOut) -> Unit,
    private val link: LinkOut,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(link)
    }
}
