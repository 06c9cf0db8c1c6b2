/*
 * Renders the forgot-password step, where the user enters a phone number and asks for a
 * verification code, plus a helper that advances a theme preference. The screen holds no state of
 * its own: it reads phone, error, busy and the retry deadline from PosUi and reports edits, send
 * and back through callbacks, so the caller owns every change.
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
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.pos.PosUi

/**
 * Hands onChange the mode ThemeMode.next picks after preference; the cycle order lives in
 * ThemeMode, not here.
 */
private fun loginScreenTheme(onChange: (String) -> Unit, preference: String) {
    onChange(ThemeMode.next(preference))
}

@Composable
private fun ForgotPhoneScreen(
    ui: PosUi,
    onPhone: (String) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back gesture to the same onBack as the arrow button, so both exits behave
    // alike.
    BackHandler(onBack = { onBack() })
    // Vertical scrolling keeps the panel reachable when the keyboard or a short screen leaves
    // little room.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Rounded.ArrowForward, contentDescription = "رجوع", tint = Look.colors.ink)
        }
        Spacer(Modifier.height(8.dp))
        Panel(contentPadding = PaddingValues(20.dp)) {
            Text("نسيت كلمة السر", color = Look.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "سنرسل رمز تحقق إلى رقم جوالك.",
                color = Look.colors.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            InputField(
                ui.phone,
                onPhone,
                "رقم الجوال",
                icon = Icons.Rounded.PhoneIphone,
                keyboardType = KeyboardType.Phone,
            )
            // Sending stays blocked while the rate-limit countdown is still running.
            val rateLimited = rateLimitText(ui.retryUntilMillis, "لن يُرسل رمز جديد قبل") != null
            // The banner gets both the error and the deadline, with the same prefix as the check
            // above; with no error but a deadline still ahead, it still shows the countdown.
            if (rateLimited || ui.error != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(ui.error, ui.retryUntilMillis, rateLimitPrefix = "لن يُرسل رمز جديد قبل")
            }
            Spacer(Modifier.height(16.dp))
            // Enabled needs a non-blank phone, so "   " keeps it off; busy only drives the loading
            // look and is not part of enabled.
            PrimaryButton(
                "إرسال الرمز",
                onSend,
                Modifier.fillMaxWidth(),
                enabled = !rateLimited && ui.phone.isNotBlank(),
                loading = ui.busy,
            )
        }
    }
}
