/*
 * Formats a kotlinx LocalDateTime in the given locale as day, abbreviated month and year, adding
 * hours and minutes unless the time is exactly midnight; any failure is logged and yields an empty
 * string.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

import org.tinylog.kotlin.Logger

private fun LocalDateTime.prettyPrint(locale: Locale): String {
  return try {
    val javaDate = toJavaLocalDateTime()
    val formatter =
      if (
        javaDate.get(ChronoField.HOUR_OF_DAY) == 0 && javaDate.get(ChronoField.MINUTE_OF_HOUR) == 0
      ) {
        DateTimeFormatter.ofPattern("dd MMM yyyy")
      } else {
        DateTimeFormatter.ofPattern("dd MMM yyyy H:mm")
      }

    formatter.withLocale(locale).localizedBy(locale).format(javaDate)
  } catch (t: Throwable) {
    Logger.error(t)
    ""
  }
}
