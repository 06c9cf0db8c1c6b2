/*
 * Collects url strings and adopts the first non-blank one only while the UI url is still empty,
 * then refreshes support for that url.
 */
package com.caldalin.networks.pos

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Fills in an empty ui.url from the first non-blank value and refreshes support for it. */
private class PosUrlCollector(private val model: PosViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (model._ui.value.url.isBlank() && !value.isBlank()) {
            model._ui.update { it.copy(url = value) }
            model.refreshSupport(value)
        }
    }
}
