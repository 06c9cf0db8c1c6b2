/*
 * The app's start: one Activity that shows PosAppScreen on PosViewModel's state and routes every
 * screen callback to the view model call of the same purpose.
 */
package com.caldalin.networks.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.caldalin.networks.pos.data.SessionStore
import com.caldalin.networks.pos.ui.PosAppScreen
import com.caldalin.networks.pos.ui.PosTheme
import kotlinx.coroutines.launch

/**
 * Shows a single Compose tree. Every screen change comes from PosViewModel state, never from new
 * activities.
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate scopes the view model to this activity, so it and its flows outlive
     * a rotation.
     */
    private val vm: PosViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reopened with a stored session: its home fetch starts here. A sign-in starts its own.
        lifecycleScope.launch {
            // A fresh SessionStore reads the token from SharedPreferences off the main thread.
            // Home loads here only when a token is already stored, so a signed-out start fetches
            // nothing.
            if (SessionStore(this@MainActivity).token() != null) vm.ensureHome()
        }
        setContent {
            // The three flows are collected as Compose state, so any new value recomposes
            // everything below. A theme change or a sign-out is therefore reflected at once.
            val ui by vm.ui.collectAsState()
            val token by vm.token.collectAsState()
            val theme by vm.themeMode.collectAsState()
            // "system" (or anything else) follows the device.
            val dark = when (theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            // The palette follows the resolved dark flag rather than the stored mode, so "system"
            // switches with the device setting.
            PosTheme(dark) {
                // loggedIn is derived only from a non-null token. When logout clears the token,
                // PosAppScreen falls back to its signed-out stages.
                PosAppScreen(
                    loggedIn = token != null,
                    ui = ui,
                    dark = dark,
                    theme = theme,
                    onPhone = vm::setPhone,
                    onPassword = vm::setPassword,
                    onName = vm::setName,
                    onCity = vm::setCity,
                    onLocation = vm::setLocation,
                    onRegistering = vm::setRegistering,
                    onLogin = vm::login,
                    onRegister = vm::register,
                    onOtp = vm::setOtp,
                    onVerifyOtp = vm::verifyOtp,
                    onResendOtp = vm::resendOtp,
                    onOtpBack = vm::clearOtp,
                    onForgot = vm::startReset,
                    onLoadCities = vm::loadCities,
                    onSendResetCode = vm::sendResetCode,
                    onVerifyResetCode = vm::verifyResetCode,
                    onResendResetCode = vm::resendResetCode,
                    onResetPassword = vm::resetPassword,
                    onCancelReset = vm::cancelReset,
                    onTheme = vm::setTheme,
                    onStartPasswordChange = vm::startPasswordChange,
                    onVerifyPasswordOtp = vm::verifyPasswordOtp,
                    onResendPasswordOtp = vm::resendPasswordOtp,
                    onSavePassword = vm::savePassword,
                    onCancelPasswordChange = vm::cancelPasswordChange,
                    onSaveProfile = vm::saveProfile,
                    onPull = vm::pullRefresh,
                    onLogout = vm::logout,
                    onDismissError = vm::dismissError,
                    onDecideLink = vm::decideLink,
                    onDecideCollection = vm::decideCollection,
                    onOpenNetwork = vm::openNetwork,
                    onCloseNetwork = vm::closeNetwork,
                    onQty = vm::setQty,
                    onBuy = vm::buy,
                    onDismissCards = vm::dismissCards,
                    onHistory = vm::showHistory,
                    onHideHistory = vm::hideHistory,
                    onLoadMoreHistory = vm::loadMoreHistory,
                )
            }
        }
    }
}
