/*
 * Turns a per-link key function into an index lookup over items; an index outside the list throws.
 */
package com.caldalin.networks.pos.ui

import com.caldalin.networks.pos.data.LinkOut

internal class NetworksTabKey(
    private val key: (LinkOut) -> Any,
    private val items: List<LinkOut>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
