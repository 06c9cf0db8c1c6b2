/*
 * Icon slot that draws the auto-mirrored receipt icon, tinted Look.colors.ink, with an Arabic
 * content description.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ReceiptIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, "السجل", tint = Look.colors.ink)
}
