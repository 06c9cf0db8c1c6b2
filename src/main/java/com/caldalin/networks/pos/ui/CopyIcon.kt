/*
 * Icon slot that shows the rounded content-copy icon in the brandText tint, with an Arabic content
 * description.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CopyIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ContentCopy, "نسخ", tint = Look.colors.brandText)
}
