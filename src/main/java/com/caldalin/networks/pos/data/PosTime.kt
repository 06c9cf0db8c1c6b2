/*
 * Turns the server's ISO-8601 timestamps into the date, day and clock texts the screens show.
 */
package com.caldalin.networks.pos.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The server's ISO-8601 instants (`Z` or an offset, optional fraction) shown in the device's time
 * zone. Unparseable text comes back as is.
 */
object PosTime {
    private val iso = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(?::\d{2})?)(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})""")

    private fun parse(text: String): Date? {
        val m = iso.matchEntire(text.trim()) ?: return null
        val (base, fraction, zone) = m.destructured
        val seconds = if (base.length == 16) "$base:00" else base
        val offset = if (zone == "Z") "+0000" else zone.replace(":", "")
        val date = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(seconds + offset) }
            .getOrNull() ?: return null
        return Date(date.time + fraction.padEnd(3, '0').take(3).toLong())
    }

    private fun format(text: String, pattern: String): String =
        parse(text)?.let { SimpleDateFormat(pattern, Locale.ROOT).format(it) } ?: text

    /** Date and time, e.g. `2025/03/14 09:05`. */
    fun formatIso(iso: String): String = format(iso, "yyyy/MM/dd HH:mm")

    /** The day an entry belongs to: "اليوم", "أمس" or the date. */
    fun dayLabel(iso: String): String {
        val date = parse(iso) ?: return iso
        val day = Calendar.getInstance().apply { time = date }
        val today = Calendar.getInstance()
        fun same(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        if (same(day, today)) return "اليوم"
        today.add(Calendar.DAY_OF_YEAR, -1)
        if (same(day, today)) return "أمس"
        return SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(date)
    }

    /** The time of day, `HH:mm`. */
    fun clock(iso: String): String = format(iso, "HH:mm")
}
