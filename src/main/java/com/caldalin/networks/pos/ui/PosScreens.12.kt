/*
 * Shows a form for editing the current point's name, city and location, seeded once from ui.me and
 * held in local Compose state. Save is enabled only when all three fields are non-blank and differ
 * from the stored values, and it passes the values plus onBack to onSave. The private helpers
 * above read and write boolean MutableState flags, and the click wrappers clear a flag before
 * running an action.
 */
package com.caldalin.networks.pos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.pos.PosUi

// State accessors and click handlers used by the account tab.
private fun accountTabFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setAccountTabFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountTabFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun setAccountTabFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The flag is set to false before action runs, so the action always sees it already cleared.
 */
private fun accountTabClickA(action: () -> Unit, state: MutableState<Boolean>) {
    setAccountTabFlagA(state, false)
    action()
}

private fun accountTabClickB(action: () -> Unit, state: MutableState<Boolean>) {
    setAccountTabFlagB(state, false)
    action()
}

@Composable
private fun EditProfile(
    ui: PosUi,
    onBack: () -> Unit,
    onSave: (String, String, String, () -> Unit) -> Unit,
    onRetry: () -> Unit
) {
    val point = ui.me
    // remember has no key, so these fields are seeded only on first composition; later changes to
    // ui.me do not reset what the user typed.
    val name = remember { mutableStateOf(point?.name ?: "") }
    val city = remember { mutableStateOf(point?.city_id ?: "") }
    val location = remember { mutableStateOf(point?.location ?: "") }
    // Only the typed name and location are trimmed before comparing. For example, stored "Shop"
    // against typed "Shop " counts as unchanged, so Save stays disabled.
    val unchanged = name.value.trim() == (point?.name ?: "") &&
        city.value == (point?.city_id ?: "") &&
        location.value.trim() == (point?.location ?: "")
    // isNotBlank rejects fields that hold only spaces, so a whitespace-only name keeps Save
    // disabled.
    val canSave = name.value.isNotBlank() && city.value.isNotBlank() && location.value.isNotBlank() && !unchanged
    // The raw, untrimmed values are sent. onBack goes to onSave as a callback instead of being
    // called here.
    val submit = { onSave(name.value, city.value, location.value, onBack) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Look.colors.page).statusBarsPadding()) {
        TopBar("تعديل البيانات", onBack = onBack)
        // The banner appears when there is an error or a positive retry deadline, even if error is
        // null.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
            Spacer(Modifier.height(8.dp))
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            InputField(
                value = name.value,
                onValueChange = { name.value = it.take(80) },
                label = "اسم النقطة",
                icon = Icons.Rounded.Storefront
            )
            // Each option pairs a city id with its name, and the selection stores the id, which is
            // what the unchanged check compares against city_id.
            ChoiceField("المدينة", ui.cities.map { it.id to it.name }, city.value, { city.value = it }, icon = Icons.Rounded.Place)
            InputField(
                value = location.value,
                onValueChange = { location.value = it.take(160) },
                label = "الموقع",
                icon = Icons.Rounded.Place,
                placeholder = "الشارع أو المعلم"
            )
            PrimaryButton("حفظ", submit, Modifier.fillMaxWidth(), canSave, ui.busy)
        }
    }
}
