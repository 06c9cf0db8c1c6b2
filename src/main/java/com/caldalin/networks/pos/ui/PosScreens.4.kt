/*
 * Builds the point-of-sale sign-in screen and a one-time-code verification screen in Compose, each
 * drawn entirely from one PosUi state object. Typed text and taps leave only through the callbacks
 * passed in, so the screens keep no state of their own beyond scroll position. Both screens call
 * rateLimitText on a retry timestamp and treat a non-null result as an active wait. That result
 * decides whether the error banner appears and whether the main button can be pressed.
 */
package com.caldalin.networks.pos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.R

// ---------- الدخول ----------

@Composable
fun PosAuthScreen(ui: PosUi, onUsername: (String) -> Unit, onPassword: (String) -> Unit,
                  onSignIn: () -> Unit, onSignInBiometric: () -> Unit, onOpenSettings: () -> Unit) {
    // The Box stacks the centered form and the settings row in the same full-screen area, so the
    // settings icon stays at the top edge however far the form scrolls.
    Box(Modifier.fillMaxSize().background(Look.colors.canvas)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .statusBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo's aspect ratio is taken from the painter's intrinsic size. A 300 by 100
            // vector gives a ratio of 3, so at 90% of a width W it is drawn 0.3W tall.
            val logo = rememberVectorPainter(ImageVector.vectorResource(R.drawable.logo_vector))
            Image(
                painter = logo,
                contentDescription = "Northwind",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth(0.9f)
                    .aspectRatio(logo.intrinsicSize.width / logo.intrinsicSize.height)
            )
            Spacer(Modifier.height(10.dp))
            Text("نقطة بيع · Northwind", color = Look.colors.muted,
                fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(28.dp))
            Panel {
                Text("تسجيل الدخول", color = Look.colors.ink,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp))
                Text("ادخل باستخدام حسابك عبر الشبكة", color = Look.colors.muted,
                    fontSize = 13.sp, modifier = Modifier.padding(bottom = 14.dp))
                InputField(ui.username, onUsername, "اسم المستخدم", leading = Icons.Rounded.Person)
                Spacer(Modifier.height(12.dp))
                InputField(ui.password, onPassword, "كلمة المرور",
                    leading = Icons.Rounded.Lock, keyboard = KeyboardType.Password, isPassword = true)
                // wait is computed once and used twice: it decides whether the banner shows and
                // whether sign-in is enabled. The banner therefore appears during a retry wait
                // even when ui.error is null.
                val wait = rateLimitText(ui.retryUntilMillis)
                if (wait != null || ui.error != null) {
                    Spacer(Modifier.height(10.dp))
                    ErrorBanner(ui.error, ui.retryUntilMillis)
                }
                Spacer(Modifier.height(18.dp))
                // Sign-in is disabled for as long as a retry wait is active, and busy is passed
                // through from ui.busy.
                PrimaryButton("دخول", onSignIn, enabled = wait == null, busy = ui.busy)
                // The fingerprint button exists only when ui.showBiometric is set. Unlike the
                // sign-in button, it ignores the retry wait.
                if (ui.showBiometric) {
                    Spacer(Modifier.height(10.dp))
                    TonalButton("دخول بالبصمة", onSignInBiometric, leadingIcon = Icons.Rounded.Fingerprint)
                }
            }
        }
        // The row is declared after the Column, so the Box draws it on top. The weighted Spacer
        // pushes the settings button to the far end of the row.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Rounded.Settings, contentDescription = "الإعدادات", tint = Look.colors.muted)
            }
        }
    }
}

// ---------- رمز التحقق MFA ----------

@Composable
private fun OtpScreen(ui: PosUi, onOtp: (String) -> Unit, onVerify: () -> Unit, onResend: () -> Unit, onBack: () -> Unit) {
    // System back runs the same onBack as the arrow button, so both exits behave alike.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(16.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع",
                tint = Look.colors.ink)
        }
        Spacer(Modifier.height(8.dp))
        Panel(padding = PaddingValues(20.dp)) {
            Text("رمز التحقق", color = Look.colors.ink,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // With ui.otpDebug set, the hint reads as a test-mode message instead of asking for
            // the code sent to the phone.
            Text(
                if (ui.otpDebug) "وضع التجربة: لن تُرسل رسالة. أي رقم مقبول."
                else "أدخل الرمز المرسل إلى جوالك.",
                color = Look.colors.muted, fontSize = 13.sp
            )
            Spacer(Modifier.height(14.dp))
            InputField(ui.otpCode, onOtp, "رمز التحقق",
                leading = Icons.Rounded.Lock, keyboard = KeyboardType.Number, autoFocus = true)
            // A positive check-mark banner shows only while ui.otpNote is non-null.
            ui.otpNote?.let { note ->
                Spacer(Modifier.height(10.dp))
                Banner(note, Tone.Positive, icon = Icons.Rounded.Check)
            }
            // The error banner here follows the same rule as on the sign-in screen: it shows for
            // an active wait or a set error.
            val wait = rateLimitText(ui.retryUntilMillis)
            if (wait != null || ui.error != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(ui.error, ui.retryUntilMillis)
            }
            Spacer(Modifier.height(16.dp))
            // Confirm needs both no active wait and a code that is not blank. Whitespace alone
            // keeps it disabled.
            PrimaryButton("تأكيد", onVerify, Modifier.fillMaxWidth(),
                enabled = wait == null && ui.otpCode.isNotBlank(), busy = ui.busy)
            // A second, separate countdown runs from ui.otpResendAt with its own prefix. A
            // non-null result replaces the resend label with the countdown text.
            val resend = rateLimitText(ui.otpResendAt, "إعادة الإرسال بعد")
            Spacer(Modifier.height(8.dp))
            // Resend is disabled during its own countdown and while ui.busy is set. It does not
            // depend on the retryUntilMillis wait that gates Confirm.
            TonalButton(
                text = resend ?: "إعادة إرسال الرمز",
                onClick = onResend,
                modifier = Modifier.fillMaxWidth(),
                enabled = resend == null && !ui.busy
            )
        }
    }
}
