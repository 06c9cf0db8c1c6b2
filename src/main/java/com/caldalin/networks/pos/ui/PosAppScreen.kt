/*
 * Chooses which single screen the POS app shows from the login flag and the shared `PosUi` state,
 * then fades between screens whenever that choice changes. `PosAppScreen` reduces the state to one
 * `Stage` and routes each stage to its screen composable, passing along only the callbacks that
 * screen needs. The screens never change the stage themselves. They call the callbacks, and the
 * caller is expected to update `loggedIn` or `ui`, which recomposes this function and selects the
 * next stage.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Savings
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
import com.caldalin.networks.pos.PasswordStep
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.ResetStep
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.LinkOut
import com.caldalin.networks.pos.data.PosTime

/** The single root screen: picks the stage from login, reset and password-change state and fades between screens. */
@Composable
fun PosAppScreen(
    loggedIn: Boolean,
    ui: PosUi,
    dark: Boolean,
    theme: String,
    onPhone: (String) -> Unit,
    onPassword: (String) -> Unit,
    onName: (String) -> Unit,
    onCity: (String) -> Unit,
    onLocation: (String) -> Unit,
    onRegistering: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onOtp: (String) -> Unit,
    onVerifyOtp: () -> Unit,
    onResendOtp: () -> Unit,
    onOtpBack: () -> Unit,
    onForgot: () -> Unit,
    onLoadCities: () -> Unit,
    onSendResetCode: () -> Unit,
    onVerifyResetCode: () -> Unit,
    onResendResetCode: () -> Unit,
    onResetPassword: (String, String) -> Unit,
    onCancelReset: () -> Unit,
    onTheme: (String) -> Unit,
    onStartPasswordChange: () -> Unit,
    onVerifyPasswordOtp: () -> Unit,
    onResendPasswordOtp: () -> Unit,
    onSavePassword: (String, String) -> Unit,
    onCancelPasswordChange: () -> Unit,
    onSaveProfile: (String, String, String, () -> Unit) -> Unit,
    onPull: () -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
    onDecideLink: (LinkOut, Boolean) -> Unit,
    onDecideCollection: (CollectionOut, Boolean) -> Unit,
    onOpenNetwork: (LinkOut) -> Unit,
    onCloseNetwork: () -> Unit,
    onQty: (String) -> Unit,
    onBuy: (CategoryOut) -> Unit,
    onDismissCards: () -> Unit,
    onHistory: () -> Unit,
    onHideHistory: () -> Unit,
    onLoadMoreHistory: () -> Unit,
) {
    // The order of the branches sets priority, and the first match wins. While logged out, a reset
    // step beats a pending OTP challenge, which beats plain login. While logged in, a
    // password-change step beats cards, and cards beat shop and history. For example, with
    // `loggedIn` true, `passwordStep` Otp and non-empty `cards`, the stage is PasswordOtp. History
    // needs a selected network, so `showHistory` with a null `network` falls through to Home.
    val stage = when {
        !loggedIn && ui.resetStep == ResetStep.Phone -> Stage.ForgotPhone
        !loggedIn && ui.resetStep == ResetStep.Otp -> Stage.ResetOtp
        !loggedIn && ui.resetStep == ResetStep.New -> Stage.ResetNew
        // A non-blank challenge means login or registration is waiting for a code, so the OTP
        // entry screen replaces the login form.
        !loggedIn && ui.otpChallenge.isNotBlank() -> Stage.Otp
        !loggedIn -> Stage.Login
        ui.passwordStep == PasswordStep.Otp -> Stage.PasswordOtp
        ui.passwordStep == PasswordStep.New -> Stage.PasswordNew
        ui.cards.isNotEmpty() -> Stage.Cards
        ui.network != null && ui.showHistory -> Stage.History
        ui.network != null -> Stage.Shop
        else -> Stage.Home
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Look.colors.page)
            // Pad the content for the IME height so focused fields stay above the keyboard.
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on `stage`, so the fade runs only when the stage changes and not on every change
        // inside `ui`. The content lambda switches on `current` rather than `stage`, so the
        // outgoing screen keeps drawing its own stage while it fades out.
        AnimatedContent(
            targetState = stage,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "stage",
        ) { current ->
            when (current) {
                Stage.Login -> LoginScreen(
                    ui, dark, theme, onPhone, onPassword, onName, onCity, onLocation, onRegistering,
                    onLogin, onRegister, onForgot, onLoadCities, onTheme,
                )

                // `OtpScreen` serves three flows: login OTP here, reset code, and password-change
                // code. Only the verify, resend and back callbacks differ, while `onOtp` is shared
                // across all three.
                Stage.Otp -> OtpScreen(ui, onOtp, onVerifyOtp, onResendOtp, onOtpBack)

                Stage.ForgotPhone -> ForgotPhoneScreen(ui, onPhone, onSendResetCode, onCancelReset)

                Stage.ResetOtp -> OtpScreen(ui, onOtp, onVerifyResetCode, onResendResetCode, onCancelReset)

                // `NewPasswordScreen` is reused for the logged-in password change. Here its save
                // callback resets the password, and cancel abandons the reset flow.
                Stage.ResetNew -> NewPasswordScreen(ui, onResetPassword, onCancelReset)

                Stage.PasswordOtp -> OtpScreen(ui, onOtp, onVerifyPasswordOtp, onResendPasswordOtp, onCancelPasswordChange)

                Stage.PasswordNew -> NewPasswordScreen(ui, onSavePassword, onCancelPasswordChange)

                Stage.Home -> HomeScreen(
                    ui, theme, onPull, onTheme, onStartPasswordChange, onSaveProfile, onLogout, onDismissError,
                    onDecideLink, onDecideCollection, onOpenNetwork,
                )

                // Shop and History both take the same `onPull` and `onDismissError`, so refreshing
                // and clearing errors behave the same on both screens.
                Stage.Shop -> ShopScreen(ui, onCloseNetwork, onPull, onQty, onBuy, onHistory, onDismissError)

                Stage.History -> HistoryScreen(ui, onHideHistory, onPull, onDismissError, onLoadMoreHistory)

                Stage.Cards -> CardsScreen(ui, onDismissCards)
            }
        }
    }
}

private const val OtpWait = "لن يُرسل رمز جديد قبل"
private const val ResendWait = "إعادة الإرسال بعد"

/*
 * Renders one collection entry as a card for approving or rejecting it. The card shows the network
 * name, creation time and amount, and notes when a pending amount replaces the original. Approval
 * reports straight to the caller's onDecide callback. Rejection first opens a confirmation dialog
 * and reports only after it is confirmed.
 */
// Draws one collection row with its amounts and approve or reject buttons, plus a confirm dialog for
// rejecting it.
@Composable
internal fun CollectionCard(out: CollectionOut, onDecide: (CollectionOut, Boolean) -> Unit) {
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
            style = AmountStyle,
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
            confirm = "رفض",
            tone = Tone.Negative,
            onConfirm = {
                confirmingReject = false
                onDecide(out, false)
            },
            onDismiss = { confirmingReject = false },
        )
    }
}
