/*
 * Two Compose widgets for the point-of-sale screens, both colored from Look.colors. StepButton is
 * a circular tap target whose colors and clickability follow one selected flag. CategoryTile turns
 * one CategoryOut into a bordered card. Its available flag sets the badge tone, the status label
 * and its color, and, together with the caller's enabled flag, whether the buy button accepts
 * taps.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.data.CategoryOut

// Round step control; it only reacts to taps while selected.
@Composable
private fun StepButton(s: String, selected: Boolean, onClick: () -> Unit) {
    // The background, the text color and the clickable state all read the same selected flag, so
    // an unselected button both looks muted and ignores taps.
    Box(Modifier.size(36.dp).clip(CircleShape).background(if (selected) Look.colors.brandSoft else Look.colors.raised).clickable(enabled = selected, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(s, color = if (selected) Look.colors.brandText else Look.colors.faint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

// Card for one voucher category: face amount, cost, availability and a buy button.
@Composable
internal fun CategoryTile(out: CategoryOut, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Read once so the badge, the status label and the button cannot disagree about availability
    // within one composition.
    val available = out.available
    Column(modifier.clip(cardShape).background(Look.colors.surface).border(1.dp, Look.colors.line, cardShape).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(Icons.Rounded.confirmationNumber, if (available) Tone.Brand else Tone.Negative, 40.dp)
        Spacer(Modifier.height(8.dp))
        // The face amount goes through plain with a riyal suffix, while the cost on the next line
        // goes through money.
        Text(plain(out.face_amount) + " ريال", color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text("شراؤك " + money(out.pos_cost), color = Look.colors.muted, fontSize = 12.sp)
        Text(if (available) "متاح" else "نفدت", color = if (available) Look.colors.positive else Look.colors.negative, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // The button needs both flags to be true: with enabled true but available false it stays
        // disabled, and the tile shows the sold-out label in the negative color.
        PrimaryButton("شراء", onClick, Modifier.fillMaxWidth(), enabled = enabled && available, icon = Icons.Rounded.ShoppingCart)
    }
}
