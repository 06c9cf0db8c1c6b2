/*
 * Gives composables one shared entry point to the POS palette, read from the LocalPosColors
 * composition local.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Single source of truth for the POS look.
 */
object Look {
    /** The current palette for the active theme. Read it in Composables. */
    val colors: PosColors
        /**
         * The getter only reads the composition local, so it can be marked read-only composable.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalPosColors.current
}
