/*
 * The rate-limit countdown text that ends by itself when the wait is over, and the WhatsApp link
 * for the support number.
 */
package com.caldalin.networks.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * While [untilMillis] (wall clock) is ahead: [prefix] and the time left ("42 ث" or "m:ss");
 * null once it has passed. Recomposes by itself every second until the deadline.
 */
@Composable
fun rateLimitText(untilMillis: Long, prefix: String = "محاولات كثيرة. حاول بعد"): String? {
    // Ticks each second (and at the deadline) so the caller recomposes by itself; the clock is read
    // again here so a new deadline shows the right time on its first frame.
    val now by produceState(System.currentTimeMillis(), untilMillis) {
        value = System.currentTimeMillis()
        while (value < untilMillis) {
            delay((untilMillis - value - 1) % 1000 + 1)
            value = System.currentTimeMillis()
        }
    }
    val left = untilMillis - maxOf(now, System.currentTimeMillis())
    if (left <= 0) return null
    val seconds = (left + 999) / 1000
    val time = if (seconds < 60) "$seconds ث" else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    return "$prefix $time"
}

/** A WhatsApp chat link for [number] (digits only), null when it holds none. */
fun whatsappUri(number: String): String? {
    val digits = number.filter { it.isDigit() }
    return if (digits.isBlank()) null else "https://wa.me/$digits"
}
