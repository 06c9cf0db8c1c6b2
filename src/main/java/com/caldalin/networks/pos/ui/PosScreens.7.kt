/*
 * Builds parts of a point-of-sale home screen in Compose: icon and label lookups for each HomeTab,
 * an icon with a round count badge, and the Networks tab list. The Networks list takes two lists
 * of LinkOut that are already split. Cards in the reviving list get actions and pass a Boolean
 * from the card to onRevive. Cards in the disconnected list only pass clicks to onBuy. Which
 * empty-state message appears depends on which lists are empty, and a fixed note always ends the
 * list.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.LinkOut

// Maps the selected state of a tab to its icon.
private val HomeTab.icon: (Boolean) -> ImageVector
    get() = { selected ->
        when (this) {
            // Networks and Account switch between rounded and outlined icons by the selected flag,
            // while Collections shows the same icon either way.
            HomeTab.Networks -> if (selected) Icons.Rounded.Home else Icons.Outlined.Home
            HomeTab.Collections -> Icons.Rounded.Payments
            HomeTab.Account -> if (selected) Icons.Rounded.Settings else Icons.Outlined.Settings
        }
    }

/**
 * The when has no else branch, so every HomeTab value must have its own case here.
 */
private val HomeTab.label: String
    get() = when (this) {
        HomeTab.Networks -> "الشبكات"
        HomeTab.Collections -> "التحصيل"
        HomeTab.Account -> "الحساب"
    }

@Composable
private fun BadgedIcon(vector: ImageVector, i: Int) {
    // The badge is aligned to the top start and offset 10dp right and 4dp up, so it overlaps the
    // icon's corner.
    Box(contentAlignment = Alignment.TopStart) {
        Icon(vector, contentDescription = null)
        // The badge is drawn only for a positive count, so zero or a negative count shows the bare
        // icon.
        if (i > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 10.dp, y = (-4).dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Look.colors.negative),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (i > 9) "9" else "$i",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun NetworksTab(
    ui: PosUi,
    reviving: List<LinkOut>,
    disconnected: List<LinkOut>,
    onRevive: (LinkOut, Boolean) -> Unit,
    onBuy: (LinkOut) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (reviving.isNotEmpty()) {
            item { SectionHeader("تحتاج تجديداً", active = true, count = reviving.size) }
            // Both lists share one LazyColumn, so each id must be unique across reviving and
            // disconnected together, not only within one list.
            items(reviving, key = { it.id }) { link ->
                LinkCard(link, showActions = true, onRevive = { onRevive(link, it) }, onBuy = {})
            }
        }
        // This header is always shown, even when disconnected is empty and its count is 0.
        item { SectionHeader("كل الكروت", active = false, count = disconnected.size) }
        // With both lists empty, the first message shows; with only disconnected empty, the second
        // shows; otherwise no message appears.
        if (disconnected.isEmpty() && reviving.isEmpty()) {
            item { EmptyState("لا توجد كروت حالياً") }
        } else if (disconnected.isEmpty()) {
            item { EmptyState("باقي الكروت ستظهر هنا عند انتهائها") }
        }
        // These cards have no actions: onRevive does nothing and only onBuy is wired.
        items(disconnected, key = { it.id }) { link ->
            LinkCard(link, showActions = false, onRevive = {}, onBuy = { onBuy(link) })
        }
        item {
            Text(
                text = "تُستثنى الشرائح المعلّقة من التجديد حتى تُفعّل. لإضافة شريحة تواصل مع الدعم.",
                color = Look.colors.textFaint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
