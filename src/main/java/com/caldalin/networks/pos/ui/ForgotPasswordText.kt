/*
 * Row-scoped content that renders one semibold Arabic Text in Look.colors.brandText; as a RowScope
 * extension, it can only be invoked inside a RowScope.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private val ForgotPasswordText: @Composable RowScope.() -> Unit = {
    Text("نسيت كلمة السر؟", color = Look.colors.brandText, fontWeight = FontWeight.SemiBold)
}
