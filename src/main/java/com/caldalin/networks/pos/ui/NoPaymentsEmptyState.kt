/*
 * Lazy-list item content that renders EmptyState with the rounded payments icon, an Arabic title
 * and an Arabic explanatory sentence.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.runtime.Composable

internal val NoPaymentsEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        Icons.Rounded.Payments,
        "لا تحصيل بانتظارك",
        "عندما يسجّل صاحب الشبكة مبلغاً استلمه منك، يظهر هنا للموافقة.",
    )
}
