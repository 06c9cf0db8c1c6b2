package com.caldalin.networks.pos.ui

import androidx.compose.ui.graphics.Color

/** POS palette. */
data class PosColors(
    val dark: Boolean,
    val page: Color,
    val surface: Color,
    val raised: Color,
    val line: Color,
    val ink: Color,           // primary text
    val muted: Color,         // secondary text
    val faint: Color,         // tertiary text
    val brand: Color,
    val brandText: Color,     // text on a brand-filled background
    val brandSoft: Color,
    val hero: Color,
    val positive: Color,
    val positiveSoft: Color,
    val negative: Color,
    val negativeSoft: Color,
    val warn: Color,
    val warnSoft: Color,
)
