/*
 * Renders a new-password form in Compose. The two typed values live in local remembered state, and
 * both go unchanged to the caller's onSave. Error and busy display are read from PosUi and never
 * written here. Both the system back gesture and the top text button call onBack.
 */
package com.caldalin.networks.pos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.PosUi

// Form for entering a new password twice; the save button stays disabled until both fields are filled.
@Composable
private fun NewPasswordScreen(ui: PosUi, onSave: (String, String) -> Unit, onBack: () -> Unit) {
    // System back is routed to the same onBack as the top button, so both exits reach the caller
    // the same way.
    BackHandler { onBack() }
    // Plain remember keeps the typed text across recompositions, but it starts empty again once
    // the screen leaves composition.
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // The Column scrolls so the fields and the button stay reachable on short screens. Status-bar
    // padding is applied before the 16dp padding, so that padding starts below the bar.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        TextButton(onClick = onBack) { Text("→ رجوع", color = Look.colors.muted, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))
        Panel(contentPadding = PaddingValues(20.dp)) {
            Text("كلمة سر جديدة", color = Look.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("اكتب كلمة السر الجديدة مرتين.", color = Look.colors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            InputField(pass, { pass = it }, "كلمة السر الجديدة",
                leading = Icons.Rounded.Lock, isPassword = true)
            Spacer(Modifier.height(10.dp))
            InputField(pass2, { pass2 = it }, "أعد كتابة كلمة السر",
                leading = Icons.Rounded.Lock, isPassword = true)
            // The spacer sits inside the same branch as the banner, so no gap is left when
            // ui.error is null.
            if (ui.error != null) { Spacer(Modifier.height(10.dp)); ErrorBanner(ui.error, ui.retryUntilMillis) }
            Spacer(Modifier.height(16.dp))
            // Both raw strings go to onSave, and no match check happens here. isNotBlank keeps the
            // button disabled when either field holds only spaces.
            PrimaryButton("حفظ كلمة السر", { onSave(pass, pass2) }, modifier = Modifier.fillMaxWidth(),
                enabled = pass.isNotBlank() && pass2.isNotBlank(), loading = ui.busy)
        }
    }
}
