/*
 * Turns the system back press into a confirmation dialog with a negative tone, and finishes the
 * hosting activity only when the user confirms.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Asks for confirmation before closing the app on a system back press.
@Composable
private fun ExitOnBack() {
    // The as? cast gives null when the context is not an Activity, so confirming then only hides
    // the dialog.
    val activity = androidx.compose.ui.platform.LocalContext.current as? android.app.Activity
    // Survives recomposition; while true the dialog stays shown until either callback resets it.
    var confirm by remember { mutableStateOf(false) }

    // Intercept the back gesture / back button and show the dialog instead
    androidx.activity.compose.BackHandler {
        confirm = true
    }

    if (confirm) {
        ConfirmDialog(
            title = "الخروج من التطبيق",
            message = "هل أنت متأكد أنك تريد الخروج؟",
            confirmLabel = "خروج",
            tone = com.caldalin.networks.pos.ui.Tone.Negative,
            onConfirm = {
                confirm = false
                activity?.finish()
            },
            onDismiss = { confirm = false },
        )
    }
}
