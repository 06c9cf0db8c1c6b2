/*
 * Draws the same auto-mirrored back arrow, with the same Arabic description and ink tint, as
 * BackIcon, but as a separate private value in its own file.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val BackIconAlt: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = Look.colors.ink)
}
