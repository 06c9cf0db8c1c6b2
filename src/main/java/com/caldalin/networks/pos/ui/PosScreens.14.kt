/*
 * Renders the shop screen for one network: a top bar with a history action, warnings when the
 * network is inactive or a retry is pending, and a pull-to-refresh list of card categories. All
 * state arrives through PosUi, and every user action leaves through the callbacks. The one
 * exception is the category picked for purchase, which is held locally until the confirmation
 * dialog is confirmed or dismissed. Confirming passes that category to onBuy, and the dialog
 * totals use the same clamped quantity that the rows receive.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.CategoryOut
import java.math.BigDecimal

/* ─────────── Shop (browse categories + purchase a card) ─────────── */

@Composable
private fun ShopScreen(
    ui: PosUi,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onQtyChange: (String) -> Unit,
    onBuy: (CategoryOut) -> Unit,
    onHistory: () -> Unit,
    onRetry: () -> Unit,
) {
    // With no network the composable emits nothing and returns before registering its back
    // handler, so a back press goes to whatever handler lies outside this screen.
    val network = ui.network ?: return
    BackHandler(onBack = onBack)

    // The chosen category lives in remember rather than PosUi, so it survives recomposition but is
    // lost once the screen leaves composition.
    var confirm by remember { mutableStateOf<CategoryOut?>(null) }
    // The quantity text is parsed and clamped: "250" becomes 100, "0" becomes 1, and an empty or
    // non-numeric string falls back to 1.
    val qty = ui.qty.toIntOrNull()?.coerceIn(1, 100) ?: 1
    val active = network.is_active

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding()) {
            TopBar(
                title = network.network_name,
                subtitle = if (active) "شراء كروت" else "الشبكة متوقفة",
                onBack = onBack,
                actions = {
                    IconButton(onClick = onHistory) {
                        Icon(Icons.Rounded.ReceiptLong, contentDescription = null)
                    }
                },
            )
        }

        if (!active) {
            Banner(
                "هذه الشبكة متوقفة، لذلك الشراء مقفول.", Tone.Warn,
                modifier = Modifier.padding(horizontal = 16.dp), icon = Icons.Rounded.Lock,
            )
            Spacer(Modifier.height(8.dp))
        }
        // A pending retry countdown alone, with retryUntilMillis above zero, shows the banner even
        // while error is null.
        if (ui.error != null || ui.retryUntilMillis > 0) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
            Spacer(Modifier.height(8.dp))
        }

        // weight(1f) gives the list all the height left below the top bar and any banners.
        PullToRefreshBox(
            isRefreshing = ui.refreshing, onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            val categories = ui.categories
            when {
                // Branch order matters: during a refresh with no categories yet, five placeholders
                // show, and only after refreshing ends with an empty list does the empty state
                // appear.
                categories.isEmpty() && ui.refreshing ->
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(5) { Shimmer(Modifier.fillMaxWidth().height(72.dp), radius = 18.dp) }
                    }

                categories.isEmpty() ->
                    EmptyState(Icons.Rounded.CreditCard, "لا توجد فئات", "أضف فئة من لوحة الويب لتظهر هنا.", "كيف تضيف فئة من الويب؟", Modifier.fillMaxSize()) { }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { SectionTitle("فئات الكروت") }
                    // Keying rows by category_id keeps each row's composition tied to its category
                    // when a refresh reorders or changes the list.
                    items(categories, key = { it.category_id }) { cat ->
                        CategoryCardRow(
                            category = cat, qty = qty, onQtyChange = onQtyChange,
                            networkActive = active, onlineBlocked = ui.onlineBlocked,
                            onBuy = { confirm = cat },
                        )
                    }
                }
            }
        }
    }

    // Confirmation dialog before purchase.
    confirm?.let { c ->
        val canBuy = active && c.available && qty in 1..100
        // BigDecimal multiplication keeps decimal scale, so if amountOf gives 4.50, a quantity of
        // 3 yields 13.50. A null from amountOf passes through ?. and the text shows a dash
        // instead.
        val cost = amountOf(c.pos_cost)?.times(BigDecimal(qty))
        val customerPrice = amountOf(c.face_amount)?.times(BigDecimal(qty))
        val text = buildString {
            append("شراء $qty من فئة ${plain(c.face_amount)} ريال.\n")
            append("تكلفتك ${cost?.let { money(it.toPlainString()) } ?: "—"} ريال، وسعر البيع للزبون ${customerPrice?.let { money(it.toPlainString()) } ?: "—"} ريال.")
            if (!c.available) append("\nهذه الفئة غير متاحة.")
        }
        // Buying is enabled only when the network is active and the category is available. Both
        // callbacks clear confirm, and onConfirm clears it before calling onBuy, so the dialog
        // closes either way.
        ConfirmDialog(
            title = "تأكيد الشراء", text = text, confirmLabel = "شراء", tone = Tone.Brand,
            onConfirm = { confirm = null; onBuy(c) }, onDismiss = { confirm = null }, enabled = canBuy,
        )
    }
}
