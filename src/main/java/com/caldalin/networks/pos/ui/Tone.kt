package com.caldalin.networks.pos.ui

/**
 * Five tones; four share names with the palette's brand, positive, negative and warn colors.
 */
enum class Tone { Brand, Positive, Negative, Warn, Neutral }
