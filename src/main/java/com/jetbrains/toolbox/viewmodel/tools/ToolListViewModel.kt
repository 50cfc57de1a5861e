/*
 * Formats a LocalDateTime for display in a given locale, leaving out the time at midnight. On any
 * error it logs and returns an empty string.
 */
package com.jetbrains.toolbox.viewmodel.tools

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

import org.tinylog.kotlin.Logger

private fun LocalDateTime.prettyPrint(locale: Locale): String {
    return try {
        val javaDate = this.toJavaLocalDateTime()

        // Only hour and minute are checked, so 00:00:30 still counts as midnight. A time of 9:05
        // prints with an unpadded hour.
        val format =
            if (javaDate[ChronoField.HOUR_OF_DAY] == 0 && javaDate[ChronoField.MINUTE_OF_HOUR] == 0) {
                DateTimeFormatter.ofPattern("dd MMM yyyy")
            } else {
                DateTimeFormatter.ofPattern("dd MMM yyyy H:mm")
            }

        format.withLocale(locale).localizedBy(locale).format(javaDate)
    } catch (ex: Throwable) {
        Logger.error(ex)
        ""
    }
}
