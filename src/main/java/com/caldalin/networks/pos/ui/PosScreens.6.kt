/*
 * Renders the signed-in home screen as a bottom-tabbed layout, or swaps it wholesale for the
 * profile editor. Each recomposition splits ui.links by status into pending and accepted lists.
 * Those lists feed the networks tab and the badge on its navigation item. The only local state is
 * the selected tab index and the editing flag, both kept with rememberSaveable. Every data change
 * goes out through the callbacks, so the caller owns PosUi and must supply the refreshed state.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.R
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.LinkOut

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreen(
    ui: PosUi,
    theme: String,
    onRefresh: () -> Unit,
    onTheme: (String) -> Unit,
    onStartPasswordChange: () -> Unit,
    onSaveProfile: (name: String, phone: String, email: String, onDone: () -> Unit) -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
    onDecideLink: (LinkOut, Boolean) -> Unit,
    onDecideCollection: (CollectionOut, Boolean) -> Unit,
    onOpen: (LinkOut) -> Unit
) {
    ExitOnBack()
    // Holding an Int index rather than the enum keeps it simple to save. It must stay within
    // HomeTab.entries, where 0 selects the first entry.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    var editingProfile by rememberSaveable { mutableStateOf(false) }
    // Links whose status is neither "pending" nor "accepted" land in neither list and are not
    // shown by the networks tab.
    val pending = ui.links.filter { it.status == "pending" }
    val accepted = ui.links.filter { it.status == "accepted" }
    val tab = HomeTab.entries[tabIndex]

    // Leaving the account tab closes the profile editor.
    LaunchedEffect(tab) { if (tab != HomeTab.Account) editingProfile = false }

    // The early return replaces the whole column, navigation bar included, so the editor's close
    // callback is the only way back.
    if (editingProfile) {
        EditProfile(ui, { editingProfile = false }, onSaveProfile, onDismissError)
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(if (tab == HomeTab.Account) "الحساب" else "نقاط البيع") {
            if (tab == HomeTab.Account && ui.me != null) {
                // The current error is cleared first so that a stale message from the home screen
                // does not carry into the editor.
                IconButton(onClick = { onDismissError(); editingProfile = true }) {
                    Icon(painterResource(R.drawable.ic_edit), stringResource(R.string.account_edit_profile), tint = Look.colors.muted)
                }
            }
        }
        // The banner also shows while a retry countdown is pending, when retryUntilMillis is
        // positive, even if ui.error is null.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, onDismiss = onDismissError, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
        }
        // weight(1f) gives the refreshable content all the height left between the banner and the
        // navigation bar.
        PullToRefreshBox(
            ui.refreshing,
            onRefresh,
            modifier = Modifier.weight(1f)
        ) {
            when {
                // The readiness check comes before the tab checks, so every tab shows the loader
                // until homeReady is true.
                !ui.homeReady -> LoadingBox()
                tab == HomeTab.Account -> AccountTab(ui, theme, onTheme, onStartPasswordChange, onLogout, Modifier.fillMaxSize())
                // Any tab that is neither Account nor Networks falls through to the collections
                // tab.
                tab == HomeTab.Networks -> NetworksTab(ui, pending, accepted, onDecideLink, onOpen)
                else -> CollectionsTab(ui.collections, onDecideCollection)
            }
        }
        Divider()
        NavigationBar(containerColor = Look.colors.surface, tonalElevation = 0.dp) {
            // Each item's label shows item.title when selected and item.short otherwise. The label
            // is cut to one line with an ellipsis.
            HomeTab.entries.forEachIndexed { index, item ->
                NavigationBarItem(
                    selected = tabIndex == index,
                    onClick = { tabIndex = index },
                    icon = {
                        // The pending-request count rides along as a badge on the networks tab.
                        BadgedBox(badge = {
                            if (item == HomeTab.Networks && pending.isNotEmpty()) Badge { Text(pending.size.toString()) }
                        }) { Icon(painterResource(item.icon), null) }
                    },
                    label = { Text(if (tabIndex == index) item.title else item.short, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    // Muted states follow the palette.
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Look.colors.brandText,
                        selectedTextColor = Look.colors.brandText,
                        indicatorColor = Look.colors.brandSoft,
                        unselectedIconColor = Look.colors.muted,
                        unselectedTextColor = Look.colors.muted
                    )
                )
            }
        }
    }
}
