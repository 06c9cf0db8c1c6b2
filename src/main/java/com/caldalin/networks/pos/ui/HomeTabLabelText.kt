/*
 * Draws a home tab's label at 12 sp, in bold when the tab is selected and medium weight otherwise,
 * so the active tab stands out.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class HomeTabLabelText(
    private val item: HomeTab,
    private val selected: Boolean,
)  {
    @Composable
    operator fun invoke() {
        Text(
            item.label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
