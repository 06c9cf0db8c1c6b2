/*
 * Draws two screen pieces: a card for one network link and a lazy list of collections. The card
 * reads the link's active flag once and uses it to pick click handling, badge and pill tones, the
 * status label and whether a cart icon shows. The list shows only an empty state when there are no
 * collections. Otherwise it shows a header with the count, then one card per collection keyed by
 * id, and passes item clicks straight to the caller's callback.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.LinkOut

/*
 * Part of a larger screens file. This section holds the network card that
 * shows a link's status, name and a badge, and the collections tab that
 * lays out a scrollable list of collections.
 */

@Composable
private fun NetworkCard(link: LinkOut, onClick: () -> Unit) {
    // Every branch below reads this one value, so an inactive link always gets a neutral badge, a
    // negative pill, no trailing icon and a null click handler.
    val active = link.is_active
    // Inactive networks are not clickable.
    Panel(
        onClick = if (active) onClick else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                icon = Icons.Rounded.Wifi,
                tone = if (active) Tone.Brand else Tone.Neutral,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the space left between the badge and the cart icon,
            // so a long network name ellipsizes on one line instead of pushing the icon out.
            Column(Modifier.weight(1f)) {
                Text(
                    link.network_name,
                    color = Look.colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Pill(
                    text = if (active) "جاهزة للبيع" else "متوقفة",
                    tone = if (active) Tone.Positive else Tone.Negative,
                )
            }
            // Only active links show the cart icon, and its null content description keeps it out
            // of accessibility announcements.
            if (active) {
                Icon(
                    Icons.Rounded.ShoppingCart,
                    contentDescription = null,
                    tint = Look.colors.brandText,
                )
            }
        }
    }
}

@Composable
private fun CollectionsTab(
    list: List<CollectionOut>,
    onItemClick: (CollectionOut, Boolean) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (list.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Rounded.People,
                    title = "لا يوجد تحصيلات لهذا اليوم",
                    message = "اضغط الزر الأخضر لإضافة تحصيلة جديدة",
                )
            }
            // Returning from the builder lambda stops the header and the item cards from being
            // added under the empty state.
            return@LazyColumn
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count comes from the list size, so three collections show the number 3
                // before the label.
                Pill(text = "${list.size} تحصيلة", tone = Tone.Brand)
                // The weighted spacer pushes the pill and the title to opposite ends of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    "التحصيلات",
                    color = Look.colors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Keying by id ties each row's state to its collection across recomposition, and
        // LazyColumn rejects duplicate keys, so ids must be unique within the list.
        items(list, key = { it.id }) { c -> CollectionCard(c, onClick = onItemClick) }
    }
}
