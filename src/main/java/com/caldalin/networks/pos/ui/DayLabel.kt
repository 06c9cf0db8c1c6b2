/*
 * The header over one day's entries in the grouped sales history; the label is the day as
 * PosTime.dayLabel names it.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DayLabel(day: String) {
    Text(
        day,
        color = Look.colors.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
    )
}
