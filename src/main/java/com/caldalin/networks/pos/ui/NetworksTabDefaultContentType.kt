package com.caldalin.networks.pos.ui

/**
 * Ignores its argument and maps every item to a null content type.
 */
internal object NetworksTabDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
