/*
 * Renders one collection entry as a card for approving or rejecting it. The card shows the network
 * name, creation time and amount, and notes when a pending amount replaces the original. Approval
 * reports straight to the caller's onDecide callback. Rejection first opens a confirmation dialog
 * and reports only after it is confirmed.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.PosTime

// Draws one collection row with its amounts and approve or reject buttons, plus a confirm dialog for
// rejecting it.
@Composable
private fun CollectionCard(out: CollectionOut, onDecide: (CollectionOut, Boolean) -> Unit) {
    // A pending amount, when present, is shown instead of the original one.
    val displayed = out.pending_amount ?: out.amount
    // True only when a pending amount exists and, once both are passed through amountOf, does not
    // compare equal to the original. If amountOf gives null for the pending amount, the safe call
    // yields null, which is not 0, so the note still shows.
    val corrected = out.pending_amount != null && amountOf(out.pending_amount)?.compareTo(amountOf(out.amount)) != 0

    // The reject-confirmation flag is remembered per card, so opening the dialog on one card
    // leaves the others unaffected.
    var confirmingReject by remember { mutableStateOf(false) }

    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Savings, tone = Tone.Brand)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(out.network_name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Look.colors.ink)
                Text(PosTime.formatIso(out.created_at), fontSize = 12.sp, color = Look.colors.muted)
            }
        }

        Spacer(Modifier.height(12.dp))

        Text(
            "${money(displayed)} ريال",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            color = Look.colors.ink,
            style = amountStyle,
        )
        if (corrected) {
            // Shows the original amount when the pending one differs from it.
            Text(
                "بدلاً من ${money(out.amount)} ريال",
                fontSize = 13.sp,
                color = Look.colors.warn,
            )
        }

        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Approval calls onDecide(out, true) at once, with no confirmation step.
            PrimaryButton(
                "موافقة", { onDecide(out, true) }, Modifier.weight(1f),
                icon = Icons.Rounded.Check, tone = Tone.Positive,
            )
            // This button only opens the dialog below. The decision is reported from the dialog's
            // confirm action.
            TonalButton(
                "رفض", { confirmingReject = true }, Modifier.weight(1f),
                icon = Icons.Rounded.Close, tone = Tone.Negative,
            )
        }
    }

    // The flag is cleared before reporting so the dialog closes. Dismissing clears it without
    // calling onDecide.
    if (confirmingReject) {
        ConfirmDialog(
            title = "رفض التحصيل",
            body = "رفض تحصيل ${money(displayed)} ريال لـ«${out.network_name}»؟",
            confirmLabel = "رفض",
            tone = Tone.Negative,
            onConfirm = {
                confirmingReject = false
                onDecide(out, false)
            },
            onDismiss = { confirmingReject = false },
        )
    }
}
