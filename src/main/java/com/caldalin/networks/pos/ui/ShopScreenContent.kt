/*
 * Draws the shop body inside a box: a loading indicator, an empty notice, or a lazy list with a
 * quantity bar followed by category tiles two per row. Tapping a tile writes that category into
 * the shared buying state, which the caller owns and observes.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.LinkOut

internal class ShopScreenContent(
    private val ui: PosUi,
    private val qty: Int,
    private val onQty: (String) -> Unit,
    private val network: LinkOut,
    private val buying: MutableState<CategoryOut?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        when {
            // The loading box only shows while nothing is cached yet, so categories that are
            // already present stay visible during a reload.
            ui.categoriesLoading && ui.categories.isEmpty() -> LoadingBox()
            // Reached when no categories exist and none are loading.
            ui.categories.isEmpty() -> EmptyState(
                icon = Icons.Rounded.Inventory2,
                title = "لا فئات جاهزة",
                body = "صاحب الشبكة يضبط أسعار نقاط البيع من التطبيق الخاص به.",
            )
            else -> {
                LazyColumn(
                    Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Categories are shown two per row
                    val rows = ui.categories.chunked(2)

                    item {
                        // The quantity bar is the first list item, so it scrolls with the tiles.
                        QtyBar(qty = qty, onQty = onQty)
                    }
                    // Each row is keyed by its first category's id; chunked never yields an empty
                    // chunk, so first() cannot throw, and 5 categories give 3 rows with the last
                    // holding one tile.
                    items(
                        rows.size,
                        key = { rows[it].first().id },
                        contentType = { null },
                    ) { idx ->
                        val rowItems = rows[idx]
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (category in rowItems) CategoryTile(
                                out = category,
                                enabled = network.is_active && !ui.busy,
                                modifier = Modifier.weight(1f),
                            ) { buying.value = category }
                            // Keep a lone tile at half width
                            if (rowItems.size == 1)
                                Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
