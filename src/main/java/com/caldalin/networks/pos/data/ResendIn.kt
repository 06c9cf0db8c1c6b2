/*
 * Serializable single-field wrapper; challenge has no default, so it is always required.
 */
package com.caldalin.networks.pos.data

import kotlinx.serialization.Serializable

@Serializable data class ResendIn(val challenge: String)
