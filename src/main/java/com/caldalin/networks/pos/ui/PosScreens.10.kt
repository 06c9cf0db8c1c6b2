/*
 * Provides two private helpers for the point-of-sale screens. collapseCollection writes false into
 * the caller's shared expanded state, then passes the row to onSave. ThemeChoices draws one
 * rounded chip per ThemeMode label and reports taps through onChange.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.pos.data.CollectionOut

// Collapses a collection card and reports the row to the callback.
private fun collapseCollection(
    onSave: (CollectionOut, Boolean) -> Unit,
    row: CollectionOut,
    expandedState: MutableState<Boolean>,
) {
    // The state is cleared before onSave runs, so the card is already collapsed even if the
    // callback fails.
    expandedState.value = false
    onSave(row, false)
}

/**
 * Holds no state of its own, so the highlight moves only when the caller passes the new value back
 * as current.
 */
@Composable
private fun ThemeChoices(current: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // For example, when ThemeMode.index(current) returns 1, only the second label gets the
        // selected colors and weight.
        ThemeMode.labels.forEachIndexed { i, label ->
            val sel = ThemeMode.index(current) == i
            // Clip to the same shape as the border so background and click stay rounded.
            val shape = RoundedCornerShape(12.dp)
            // Padding is applied last, so it lies inside the border and the clickable area, and
            // the whole chip responds to taps.
            Text(
                label,
                Modifier
                    .clip(shape)
                    .background(if (sel) Look.colors.brandSoft else Look.colors.raised)
                    .border(1.dp, if (sel) Look.colors.brand else Look.colors.line, shape)
                    .clickable { onChange(ThemeMode.at(i)) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (sel) Look.colors.brandText else Look.colors.ink,
                fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}
