/*
 * Renders the point-of-sale sales history from a PosUi snapshot and reports user actions only
 * through callbacks, never changing that state itself. HistoryScreen watches the list's scroll
 * position and asks for the next page when the last row is visible and more pages exist. It also
 * shows a remaining-balance card when an owed figure is present and groups entries under day
 * headers. Tapping a row stores it as the open entry, which shows a modal bottom sheet drawn by
 * HistoryReceipt, and dismissing the sheet clears it.
 */
package com.caldalin.networks.pos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.PosTime
import kotlinx.coroutines.flow.distinctUntilChanged

// Sales history screen: a top bar, an optional error banner,
// a pull-to-refresh list grouped by day, and a receipt sheet for the selected entry.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistoryScreen(ui: PosUi, onBack: () -> Unit, onRefresh: () -> Unit, onRetry: () -> Unit, onLoadMore: () -> Unit) {
    // Holds the entry whose receipt sheet is showing, and null means no sheet. It is kept with
    // remember, so it survives recomposition but not recreation of the activity.
    var open by remember { mutableStateOf<HistoryEntryOut?>(null) }
    val list = rememberLazyListState()
    // rememberUpdatedState lets the long-lived collector below read the latest hasMore flag and
    // callback without restarting, because that effect is keyed only on the list state.
    val hasMore by rememberUpdatedState(ui.historyHasMore)
    val loadMore by rememberUpdatedState(onLoadMore)

    // The flow is true when the last visible index reaches the final item. For example, with 20
    // items it is true once index 19 is on screen. distinctUntilChanged makes it fire only on the
    // change to true, so lingering at the bottom does not repeat requests. An empty list always
    // yields false.
    LaunchedEffect(list) {
        snapshotFlow {
            val info = list.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            (info.totalItemsCount > 0) && last >= info.totalItemsCount - 1
        }
            .distinctUntilChanged()
            .collect {
                if (it && hasMore) loadMore()
            }
    }
    // This rechecks the same condition whenever the item count or the hasMore flag changes. If a
    // new page still fits on screen, the flow's value stays true and distinctUntilChanged would
    // emit nothing, so without this effect paging would stall. totalItemsCount counts day headers
    // as well as entries.
    LaunchedEffect(ui.history.size, ui.historyHasMore) {
        val info = list.layoutInfo
        val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
        if (ui.historyHasMore && info.totalItemsCount > 0 && last >= info.totalItemsCount - 1) onLoadMore()
    }

    // Loading while rows are already shown means a page fetch. That case gets a small overlay
    // spinner instead of replacing the list.
    val loadingMore = ui.historyLoading && ui.history.isNotEmpty()

    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding()) {
            TopBar("سجل المبيعات", ui.network?.network_name, onBack)
        }
        // The banner appears for an error, or while a positive retry deadline is set.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
        }
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // The full-screen loader is used only on a first load with neither rows nor an owed
            // balance. Otherwise existing content stays visible during loading.
            if (ui.historyLoading && ui.history.isEmpty() && ui.historyOwed == null) LoadingBox()
            else Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    if (ui.historyOwed != null) {
                        HeroCard(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                            val c = Look.colors
                            val v = animateFloatAsState(ui.historyOwed.toFloat(), spring(stiffness = Spring.StiffnessLow), label = "o").value
                            Text("الرصيد المتبقي", color = c.heroMuted, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(egp(ui.historyOwed ?: v), color = c.onBrand, fontWeight = FontWeight.Black, fontSize = 30.sp)
                        }
                    }
                    if (ui.history.isEmpty()) {
                        EmptyState(Icons.AutoMirrored.Rounded.ReceiptLong, "لا حركات بعد", "مبيعات الكروت والتحصيلات التي وافقت عليها تظهر هنا.")
                    } else {
                        // groupBy keeps keys in first-seen order and entries in their original
                        // order, so sections follow the order of the history list. Non-adjacent
                        // entries with the same label merge into one section.
                        val grouped = ui.history.groupBy { PosTime.dayLabel(it.created_at) }
                        LazyColumn(Modifier.weight(1f), list, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            grouped.forEach { (day, group) ->
                                item(key = "day:$day") { DayLabel(day) }
                                // The key is the entry id. A blank id falls back to kind, time,
                                // amount and cost joined by bars. LazyColumn requires distinct
                                // keys, so that composite must be unique across the list and must
                                // not collide with the "day:" header keys.
                                items(group.size, key = { index -> group[index].id.ifBlank { "${group[index].kind}|${group[index].created_at}|${group[index].amount}|${group[index].pos_cost}" } }) { idx ->
                                    EntryRow(group[idx]) { open = group[idx] }
                                }
                            }
                        }
                    }
                }
                // The spinner is drawn over the bottom centre of the enclosing Box, above the
                // list, while a further page loads.
                if (loadingMore) {
                    Box(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).size(44.dp)
                            .clip(CircleShape).background(Look.colors.surface).border(1.dp, Look.colors.line, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(Modifier.size(22.dp), color = Look.colors.brand, strokeWidth = 2.5.dp) }
                }
            }
        }
    }

    open?.let { entry ->
        ModalBottomSheet(onDismissRequest = { open = null }, sheetState = rememberModalBottomSheetState(true), containerColor = Look.colors.surface) {
            // The entry's own network name takes priority, and the current network's name is the
            // fallback.
            HistoryReceipt(entry, ui.network?.network_name)
        }
    }
}

@Composable
private fun HistoryReceipt(e: HistoryEntryOut, networkName: String?) {
    val c = Look.colors
    // Any kind other than KIND_COLLECT counts as a sale, so unrecognised kinds get the sale
    // layout.
    val sell = e.kind != KIND_COLLECT
    Column(Modifier.navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 28.dp, top = 16.dp)) {
        Text(if (sell) "إيصال الكارت" else "إيصال التحصيل", color = c.ink, fontWeight = FontWeight.Black, fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))
        DetailRow("النوع", if (sell) "كارت" else "تحصيل")
        DetailRow("التاريخ", "${PosTime.dayLabel(e.created_at)} • ${PosTime.time(e.created_at)}")
        // The name is chosen in order: the entry's network name, then the screen's network, then a
        // dash.
        DetailRow("الشبكة", e.network_name ?: networkName ?: "—")
        if (sell) {
            // Sales list the issue cost, bold sale price, profit, deferred amount and the balance
            // after the sale.
            DetailRow("سعر الإصدار", egp(e.pos_cost))
            DetailRow("سعر البيع", egp(e.amount), bold = true)
            DetailRow("الربح", egp(e.profit))
            DetailRow("المبلغ الموجل", egp(e.deferred))
            DetailRow("الرصيد الكلي", egp(e.ledger_after))
        } else {
            // Collections list the bold collected amount, deducted instalments, fee, profit,
            // purchase total, cash and the balance afterwards.
            DetailRow("قيمة التحصيل", egp(e.amount), bold = true)
            DetailRow("الأقساط المخصومة", egp(e.installments), color = c.amber)
            // The fee colour depends on its sign: brand colour when negative, red when zero or
            // positive.
            DetailRow("العمولة", egp(e.fee), color = if (e.fee < 0) c.brand else c.red)
            DetailRow("الأرباح بعد الشراء", egp(e.profit), color = c.brand)
            DetailRow("سعر الشراء", egp(e.pos_cost_total))
            DetailRow("رفع الباقي", egp(e.cash))
            DetailRow("الرصيد الكلي", egp(e.ledger_after))
        }
    }
}
