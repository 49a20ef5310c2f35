/*
 * Shared JSON settings and display helpers that turn ISO-8601 timestamps, millisecond durations,
 * speeds and day counts into text; the date parsers return null instead of throwing.
 */
package app.fendenix.vpn.data

import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.json.Json

/**
 * Extra fields in input are skipped, and properties left at their defaults are still written out.
 */
val json: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = false
}

fun formatDate(iso: String?, longFormat: Boolean = false): String? = iso?.let {
    runCatching {
        OffsetDateTime.parse(it).format(DateTimeFormatter.ofLocalizedDate(if (longFormat) FormatStyle.LONG else FormatStyle.MEDIUM))
    }.getOrNull()
}

/**
 * Example: 3,725,000 ms gives 3725 s, shown as "01:02:05"; hours are not capped at 24.
 */
fun formatDuration(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return "%02d:%02d:%02d".format(h, m, sec)
}

fun formatMbps(mbit: Double): String {
    // Example: 9.46 becomes "9.5" and 12.6 becomes "13".
    return if (mbit < 10) "%.1f".format(mbit) else "%.0f".format(mbit)
}

fun freeDays(days: Int): String = if (days == 1) "1 free day" else "$days free days"
fun pluralDays(days: Int): String = if (days == 1) "1 day" else "$days days"

fun relativeTime(iso: String?): String? {
    if (iso == null) return null
    return runCatching {
        val t = OffsetDateTime.parse(iso)
        val seconds = Duration.between(t, OffsetDateTime.now()).seconds
        when {
            // Future times give negative seconds and also land here.
            seconds < 90 -> "just now"
            seconds < 90 * 60 -> "${seconds / 60} min ago"
            seconds < 48 * 3600 -> "${seconds / 3600} h ago"
            else -> "${seconds / 86400} d ago"
        }
    }.getOrNull()
}
