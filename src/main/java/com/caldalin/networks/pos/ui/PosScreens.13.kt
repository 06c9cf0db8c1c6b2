/*
 * Point-of-sale UI helpers: two Compose label/value rows styled from Look.colors, a kobo-to-naira
 * formatter and a UTC end-of-day timestamp.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One labelled account row with a muted label, a spacer and a right-aligned value.
@Composable
private fun AccountLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Look.colors.muted, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the value all width left after the label and spacer, so End alignment
        // pins it to the right edge.
        Text(
            value,
            color = Look.colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The fixed 118dp label width lines up the values of stacked rows in one column, and Top
        // alignment keeps a wrapped value level with its label.
        Text(label, color = Look.colors.muted, fontSize = 13.sp, modifier = Modifier.width(118.dp))
        Text(value, color = Look.colors.dark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

/**
 * Splits kobo into whole naira and two padded digits, e.g. 12345 gives ₦123.45 and 5 gives ₦0.05.
 */
private fun money(kobo: Long): String = "₦${kobo / 100}.${(kobo % 100).toString().padStart(2, '0')}"

private fun endOfUtcDay(now: Long): Long {
    val dayMs = 86_400_000L
    // Epoch days start at UTC midnight, so 90_000_000 falls in day 1 and returns 172_799_999, that
    // day's last millisecond.
    return (now / dayMs + 1L) * dayMs - 1L
}
