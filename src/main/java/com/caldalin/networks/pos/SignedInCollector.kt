/*
 * Watches a nullable session flow; onSignedOut runs only on a non-null to null change, and
 * updating signedIn after the check keeps repeated nulls from calling it again.
 */
package com.caldalin.networks.pos

import kotlinx.coroutines.flow.FlowCollector

/** Calls onSignedOut once a signed-in session's value turns null. */
private class SignedInCollector(private val model: PosViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (model.signedIn && value == null) model.onSignedOut()
        model.signedIn = value != null
    }
}
