/*
 * Formats instants as text without a year, showing day of week, day, abbreviated English month and
 * hour:minute. It also joins two such stamps into a range and spells durations as hours, minutes
 * and seconds.
 */
package com.jetbrains.toolbox.patronus.ui.util

import kotlinx.datetime.Instant
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char
import kotlin.time.Duration

private val FULL_FORMAT = DateTimeComponents.Format {
    // "Wed, 07 Aug 2013 14:25"
    dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED); chars(", ")
    dayOfMonth(); char(' ')
    monthName(MonthNames.ENGLISH_ABBREVIATED); char(' ')
    year(); char(' ')
    hour(); char(':'); minute()
}

private val NO_YEAR_FORMAT = DateTimeComponents.Format {
    // "Wed, 07 Aug 14:25"
    dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED); chars(", ")
    dayOfMonth(); char(' ')
    monthName(MonthNames.ENGLISH_ABBREVIATED); char(' ')
    hour(); char(':'); minute()
}

fun formatInstant(instant: Instant): String = instant.format(NO_YEAR_FORMAT)

/**
 * Both ends use the no-year format, joined by a spaced em dash.
 */
fun formatInstantRange(start: Instant, end: Instant): String =
    formatInstant(start) + " — " + formatInstant(end)

/**
 * Hours are not wrapped, but minutes and seconds are taken modulo 60, and zero parts are dropped.
 * For example, 3725 s gives "1h 2m 5s", 3600 s gives "1h" after trim, and a zero or negative
 * duration gives an empty string.
 */
fun formatDuration(duration: Duration): String {
    val totalHours = duration.inWholeHours
    val totalMinutes = duration.inWholeMinutes % 60
    val totalSeconds = duration.inWholeSeconds % 60
    return buildString {
        if (totalHours > 0) append("${totalHours}h ")
        if (totalMinutes > 0) append("${totalMinutes}m ")
        if (totalSeconds > 0) append("${totalSeconds}s")
    }.trim()
}
