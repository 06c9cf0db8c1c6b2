/*
 * Theme choices (system, light, dark) with their labels, and the shared palette and dark-mode
 * composition locals.
 */
package com.caldalin.networks.core.ui

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The stored theme choices: "system" follows the device, "light" and "dark" force one. */
object ThemeMode {
    private val modes = listOf("system", "light", "dark")

    val labels = listOf("حسب الجهاز", "فاتح", "داكن")

    fun index(mode: String): Int = modes.indexOf(mode).coerceAtLeast(0)

    fun at(i: Int): String = modes.getOrElse(i) { modes[0] }

    /** The mode after [mode] in the cycle system → light → dark → system. */
    fun next(mode: String): String = at((index(mode) + 1) % modes.size)

    fun hint(mode: String): String = when (at(index(mode))) {
        "light" -> "المظهر الفاتح"
        "dark" -> "المظهر الداكن"
        else -> "يتبع إعداد الجهاز"
    }
}

/** The palette colours shared with core components. */
@Immutable
data class ThemeColors(
    val page: Color,
    val surface: Color,
    val raised: Color,
    val line: Color,
    val muted: Color,
    val ink: Color,
    val brand: Color,
    val positive: Color,
    val warn: Color,
    val negative: Color,
)

val LocalThemeColors = staticCompositionLocalOf<ThemeColors> { error("No ThemeColors provided") }

val LocalDarkTheme = staticCompositionLocalOf { false }
