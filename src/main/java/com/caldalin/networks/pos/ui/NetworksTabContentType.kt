/*
 * Turns a per-link content type function into an index lookup over items, returning whatever
 * contentType gives, including null.
 */
package com.caldalin.networks.pos.ui

import com.caldalin.networks.pos.data.LinkOut

internal class NetworksTabContentType(
    private val contentType: (LinkOut) -> Any?,
    private val items: List<LinkOut>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
