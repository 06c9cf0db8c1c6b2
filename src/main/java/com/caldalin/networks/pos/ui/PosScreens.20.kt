/*
 * Shows the cards just sold at the point of sale so the seller can hand them to the customer.
 * CardsScreen reads the sold cards and the current network from PosUi and renders each card
 * through SoldCard, passing in a lambda that copies that card to the clipboard and shows a toast.
 * When more than one card was sold, a footer adds a combined total and copies every card at once.
 * The system back gesture, the top bar and the bottom link all call the same onBack.
 */
package com.caldalin.networks.pos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat.getSystemService
import com.caldalin.networks.pos.PosUi

@Composable
private fun CardsScreen(ui: PosUi, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val net = ui.network
    // With no network set, netName is empty; the trim on the per-card copy text then drops the two
    // trailing spaces.
    val netName = net?.network_name ?: ""
    // Routes the system back gesture to onBack, so it leaves the screen exactly as the top bar and
    // the bottom link do.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        TopBar("الكروت", "سلّمها للزبون الآن", onBack = onBack)
        // weight(1f) lets the list take all the height left under the top bar, so long lists
        // scroll inside it.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Spacer(Modifier.height(4.dp)) }
            // One block per sold card
            items(ui.cards) { c ->
                SoldCard(c) {
                    (getSystemService(ctx, ClipboardManager::class.java))
                        ?.setPrimaryClip(ClipData.newPlainText("card", "${plain(c.username)} / ${plain(c.password)}  $netName".trim()))
                    Toast.makeText(ctx, "تم نسخ الرمز", Toast.LENGTH_SHORT).show()
                }
            }
            // The footer is added only for two or more cards; a single card is already covered by
            // its own copy button.
            if (ui.cards.size > 1) item {
                // Footer: the combined total + one control that copies all cards as one sheet.
                val total = ui.cards.sumOf { (it.pos_cost ?: "0").toDoubleOrNull() ?: 0.0 }
                // The sheet is built while the footer composes, not on click, with one 1-based
                // numbered line per card followed by the total line.
                val sheet = buildString {
                    ui.cards.forEachIndexed { i, c -> appendLine("${i + 1}) ${plain(c.username)} / ${plain(c.password)}  (${money(c.face_amount)} ر.ي)") }
                    // toInt() truncates the sum before formatting, so a total of 1500.75 is shown
                    // as 1500.
                    appendLine("الإجمالي: ${money(total.toInt().toString())} ريال$netName")
                }
                Panel {
                    Text("إجمالي ${ui.cards.size} كروت: ${money(total.toInt().toString())} ريال$netName",
                        color = Look.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    DarkButton("نسخ ${ui.cards.size} كروت / إيصال واحد", Modifier.fillMaxWidth()) {
                        (getSystemService(ctx, ClipboardManager::class.java))
                            ?.setPrimaryClip(ClipData.newPlainText("cards", sheet))
                        Toast.makeText(ctx, "تم نسخ كل الكروت", Toast.LENGTH_LONG).show()
                    }
                }
            }
            item { LinkButton("رجوع للبيع الجديد", onClick = onBack) }
        }
    }
}

// One sold card: face amount, username, password, a copy button and the prices.
@Composable
private fun SoldCard(c: com.caldalin.networks.pos.data.CardOut, onCopy: () -> Unit) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("فئة ${plain(c.face_amount)} ريال", color = Look.colors.muted, fontSize = 12.sp)
                Text(c.username, color = Look.colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = amountStyle)
                // The password line is hidden when the password is null, blank or equal to the
                // username, so username-only cards show one code.
                if (!c.password.isNullOrBlank() && c.password != c.username) {
                    Text("الرمز ${c.password}", color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, style = amountStyle)
                }
            }
            IconButton(onClick = onCopy) {
                Icon(Icons.Outlined.ContentCopy, "Copy", tint = Look.colors.teal)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Puts the seller's purchase cost (pos_cost) next to the customer price (face_amount), so
        // the margin is visible on each card.
        Text("شراؤك ${money(c.pos_cost)} · بيع الزبون ${money(c.face_amount)}", color = Look.colors.muted, fontSize = 12.sp)
    }
}
