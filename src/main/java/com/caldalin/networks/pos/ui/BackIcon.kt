/*
 * Icon slot with the auto-mirrored back arrow, which flips direction in right-to-left layouts,
 * tinted ink and described in Arabic.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val BackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = Look.colors.ink)
}
