/*
 * Shows a pending link request as a panel with the network name and two buttons. Accept reports
 * the decision at once. Reject only sets a local flag, which shows a confirmation dialog, and the
 * dialog reports the rejection.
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
import com.caldalin.networks.pos.data.LinkOut

// A card that lets the user accept or reject a network link request;
// rejecting asks for confirmation first.
@Composable
private fun LinkRequestCard(link: LinkOut, onDecide: (LinkOut, Boolean) -> Unit) {
    // The flag is remembered, so it survives recomposition. It is the only state the reject button
    // and the dialog share.
    var rejected by remember { mutableStateOf(false) }
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Wifi, tone = Tone.Warn)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the row width left after the badge and spacer.
            Column(Modifier.weight(1f)) {
                Text(link.network_name, color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("يريد الربط بنقطتك", color = Look.colors.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Both buttons take weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Accept calls onDecide with true directly, with no confirmation step.
            PrimaryButton("قبول", { onDecide(link, true) }, Modifier.weight(1f), icon = Icons.Rounded.Check, tone = Tone.Positive)
            TonalButton("رفض", { rejected = true }, Modifier.weight(1f), icon = Icons.Rounded.Close, tone = Tone.Negative)
        }
    }
    // The dialog is composed after the Panel, not inside it.
    if (rejected) {
        ConfirmDialog(
            "رفض الربط",
            "رفض طلب «${link.network_name}»؟ لن تبيع كروت هذه الشبكة.",
            "رفض",
            Tone.Negative,
            { rejected = false; onDecide(link, false) },
            { rejected = false },
        )
    }
}
