/*
 * Renders the detail view for one history entry, choosing a collection layout or a sale layout
 * from the entry's kind string. The kind flag is derived once, and every later choice branches on
 * it: title, headline amount, tone, icon, amount colour and the breakdown rows, so both paths stay
 * consistent. The optional network name only adds a final row.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.PosTime

// ─── History receipt ─────────────────────────────────────────────────────────

@Composable
private fun HistoryReceipt(out: HistoryEntryOut, networkName: String?) {
    // Only the exact string "collection" selects the collection layout; any other kind, including
    // an empty or unexpected one, falls through to the sale layout.
    val isCollection = out.kind == "collection"
    // The headline shows the collected amount for a collection but the purchase cost for a sale,
    // so a sale's face amount appears only in the breakdown below.
    val amount = if (isCollection) out.amount else out.pos_cost
    // A null face_amount becomes an empty string before plain(), leaving only the prefix label in
    // the title.
    val title = if (isCollection) "تحصيل" else "فئة ${(out.face_amount ?: "").plain()}"
    val tone = if (isCollection) Tone.Positive else Tone.Brand

    // Scrolling keeps the content reachable on short screens, and the extra bottom padding after
    // navigationBarsPadding keeps the last row clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(
            icon = if (isCollection) Icons.Rounded.Savings else Icons.Rounded.ConfirmationNumber,
            tone = tone,
            size = 64.dp,
        )
        Spacer(Modifier.height(12.dp))
        Text(title, color = Look.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                amount.money(),
                color = if (isCollection) Look.colors.positive else Look.colors.ink,
                fontSize = 34.sp, fontWeight = FontWeight.Bold, style = amountStyle,
            )
            Spacer(Modifier.width(6.dp))
            // The 7dp bottom padding lifts the smaller currency label so it sits level with the
            // bottom-aligned large amount.
            Text("ريال", color = Look.colors.muted, fontSize = 15.sp, modifier = Modifier.padding(bottom = 7.dp))
        }
        Text(PosTime.formatIso(out.created_at), color = Look.colors.muted, fontSize = 13.sp)

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Look.colors.raised)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A collection shows a single row, while a sale shows its customer price and its cost
            // separated by a divider.
            if (isCollection) {
                AccountLine("مبلغ التحصيل", "${out.amount.money()} ريال")
            } else {
                AccountLine("سعر البيع للزبون", "${out.face_amount.money()} ريال")
                Divider()
                AccountLine("تكلفة الشراء", "${out.pos_cost.money()} ريال")
            }
            // A null or blank name skips both the divider and the row, so the card never ends with
            // a stray divider.
            if (!networkName.isNullOrBlank()) {
                Divider()
                AccountLine("الشبكة", networkName)
            }
        }
    }
}
