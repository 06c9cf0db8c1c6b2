/*
 * Row-scoped content with a single Arabic Text in Look.colors.brand, at the default font weight.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val CancelText: @Composable RowScope.() -> Unit = { Text("إلغاء", color = Look.colors.brand) }
