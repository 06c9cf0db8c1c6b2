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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caldalin.networks.pos.PasswordStep
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.ResetStep
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.LinkOut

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
