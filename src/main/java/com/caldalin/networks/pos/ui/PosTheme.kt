/*
 * Builds the POS app's visual theme by picking one of two fixed palettes from the dark flag and
 * feeding that palette three ways: into a Material 3 color scheme, into the shared core
 * ThemeColors, and whole through LocalPosColors. PosTheme also forces right-to-left layout and a
 * reduced density on everything it wraps. After each composition it sets system bar icon contrast
 * on the hosting window. Composables below can read colors from MaterialTheme, LocalThemeColors or
 * LocalPosColors and always get values from the same palette.
 */
package com.caldalin.networks.pos.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.core.view.WindowCompat
import com.caldalin.networks.core.ui.ThemeColors
import com.caldalin.networks.core.ui.LocalDarkTheme
import com.caldalin.networks.core.ui.LocalThemeColors
import com.caldalin.networks.core.ui.cairo

/** Density scale applied to the whole POS UI. */
private const val UiScale = 0.88f

/**
 * Light palette; its first argument is false here and true in Dark, and the remaining colors are
 * given by position in the PosColors constructor order.
 */
private val Light =
    PosColors(
        false,
        Color(0xFFF3F5F9),
        Color(0xFFFFFFFF),
        Color(0xFFEEF2F7),
        Color(0xFFE2E8F0),
        Color(0xFF0F172A),
        Color(0xFF64748B),
        Color(0xFF94A3B8),
        Color(0xFF0284C7),
        Color(0xFF0369A1),
        Color(0xFFE0F2FE),
        Color(0xFF0369A1),
        Color(0xFF059669),
        Color(0xFFD1FAE5),
        Color(0xFFE11D48),
        Color(0xFFFFE4E6),
        Color(0xFFD97706),
        Color(0xFFFEF3C7),
    )

private val Dark =
    PosColors(
        true,
        Color(0xFF0A0F1A),
        Color(0xFF121A29),
        Color(0xFF1A2436),
        Color(0xFF233049),
        Color(0xFFF1F5F9),
        Color(0xFF94A3B8),
        Color(0xFF64748B),
        Color(0xFF0284C7),
        Color(0xFF38BDF8),
        Color(0xFF0C2A42),
        Color(0xFF075985),
        Color(0xFF34D399),
        Color(0xFF0B3B2E),
        Color(0xFFFB7185),
        Color(0xFF3F1520),
        Color(0xFFFBBF24),
        Color(0xFF3A2A0A),
    )

/**
 * Readers outside any PosTheme get the light palette, and because the local is static, a change of
 * provided palette recomposes the whole wrapped subtree.
 */
val LocalPosColors = staticCompositionLocalOf { Light }

private val PosTypography =
    Typography(
        headlineSmall = TextStyle(fontFamily = cairo, fontSize = 22.sp, fontWeight = FontWeight.Bold),
        titleLarge = TextStyle(fontFamily = cairo, fontSize = 20.sp, fontWeight = FontWeight.Bold),
        titleMedium = TextStyle(fontFamily = cairo, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        titleSmall = TextStyle(fontFamily = cairo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = TextStyle(fontFamily = cairo, fontSize = 16.sp),
        bodyMedium = TextStyle(fontFamily = cairo, fontSize = 14.sp),
        bodySmall = TextStyle(fontFamily = cairo, fontSize = 12.sp),
        labelLarge = TextStyle(fontFamily = cairo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    )

/**
 * Wraps content in the POS theme; dark selects both the palette and the Material scheme builder,
 * so the two always agree.
 */
@Composable
fun PosTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    val colors = if (dark) Dark else Light
    val view = LocalView.current
    // Edit mode (layout previews) is skipped, so the window cast and bar changes only run in a
    // real Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so bar appearance is reapplied
        // whenever dark flips.
        SideEffect {
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // Light status and navigation bars (dark icons) are requested only for the light
            // palette.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
    // Only ten palette colors reach Material components; the rest are available through
    // LocalPosColors.
    val scheme =
        if (dark) {
            darkColorScheme(
                primary = colors.brand,
                onPrimary = Color.White,
                background = colors.page,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                surfaceVariant = colors.raised,
                onSurfaceVariant = colors.muted,
                error = colors.negative,
                outline = colors.line,
            )
        } else {
            lightColorScheme(
                primary = colors.brand,
                onPrimary = Color.White,
                background = colors.page,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                surfaceVariant = colors.raised,
                onSurfaceVariant = colors.muted,
                error = colors.negative,
                outline = colors.line,
            )
        }

    // Density is scaled but fontScale is kept, so both dp and sp shrink by UiScale: at a base
    // density of 2.0, 100.dp becomes 176 px instead of 200.
    val base = LocalDensity.current
    // Every composable inside is laid out right-to-left regardless of the device locale.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * UiScale, base.fontScale),
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalDarkTheme provides dark,
        LocalThemeColors provides
            ThemeColors(
                page = colors.page,
                surface = colors.surface,
                raised = colors.raised,
                line = colors.line,
                muted = colors.muted,
                ink = colors.ink,
                brand = colors.brand,
                positive = colors.positive,
                warn = colors.warn,
                negative = colors.negative,
            ),
        LocalPosColors provides colors,
    ) {
        // MaterialTheme sits inside the provider, so its content sees the scaled density and RTL
        // direction.
        MaterialTheme(colorScheme = scheme, typography = PosTypography, content = content)
    }
}
