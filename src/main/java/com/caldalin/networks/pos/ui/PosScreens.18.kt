/*
 * Renders one tappable history row, choosing its icon, tone, label, detail text and shown amount
 * from whether the entry's kind is exactly "collection"; every other kind is drawn as a sale.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.PosTime

// One history entry: badge, title, detail line and amount. Collections show the
// collected amount and time; sales show the card's face value, time and POS cost.
@Composable
private fun HistoryMoveRow(out: HistoryEntryOut, onClick: () -> Unit) {
    val isCollection = out.kind == "collection"
    // The amount at the row's end is the POS cost for sales, while the face value appears only
    // inside the detail line.
    val amount = if (isCollection) out.amount else out.pos_cost
    val detail = if (isCollection) PosTime.clock(out.created_at) else {
        // A null face amount becomes an empty string before formatting, so the detail line still
        // shows the time.
        val f = out.face_amount; "فئة ${plain(f ?: "")} · ${PosTime.clock(out.created_at)}"
    }
    Panel(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(if (isCollection) Icons.Rounded.Savings else Icons.Rounded.ConfirmationNumber, if (isCollection) Tone.Positive else Tone.Brand, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight gives the text column all leftover width, so the amount keeps its natural
            // width at the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(if (isCollection) "تحصيل" else "مبيعة", color = Look.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Ellipsis keeps long detail text to one line instead of growing the row.
                Text(detail, color = Look.colors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(12.dp))
            Text(money(amount), color = Look.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = amountStyle)
        }
    }
}
