/*
 * Shows a padded panel with a bold label, a muted hint and a quantity stepper. The stepper doesn't
 * store the quantity: each press reports qty plus or minus one as a string through onQty, and the
 * caller feeds the new value back in as qty.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QtyBar(qty: Int, onQty: (String) -> Unit) {
    Panel(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label column all width left over, which pushes the stepper to
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text("الكمية", fontWeight = FontWeight.Bold, color = Look.colors.ink)
                Text("تُطبَّق على عملية الشراء التالية", color = Look.colors.muted, fontSize = 12.sp)
            }
            Stepper(qty, onQty)
        }
    }
}

@Composable
private fun Stepper(qty: Int, onQty: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The flag is false once qty is 1. Presses send (qty - 1) as text, so the caller must
        // parse it.
        StepButton("−", qty > 1) { onQty((qty - 1).toString()) }
        Text(qty.toString(), Modifier.padding(horizontal = 14.dp),
            color = Look.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, style = amountStyle)
        // The flag is qty < 100: at 99 a press reports "100", and at 100 the flag turns false.
        StepButton("+", qty < 100) { onQty((qty + 1).toString()) }
    }
}
