/*
 * Lazy-list item content that shows a Banner in the Tone.Warn style, with the rounded warning icon
 * and an Arabic notice.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.runtime.Composable

internal val SaveCardBanner: @Composable LazyItemScope.() -> Unit = {
    Banner("احفظ الكرت أو انسخه الآن. لن يظهر مرة أخرى في السجل.", Tone.Warn, icon = Icons.Rounded.Warning)
}
