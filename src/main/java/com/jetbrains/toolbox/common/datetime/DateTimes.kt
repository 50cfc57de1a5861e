/*
 * Pairs of helpers for the deprecated kotlinx.datetime Instant and for kotlin.time Instant, giving
 * each an epoch constant, java.time formatting and ISO text.
 */
package com.jetbrains.toolbox.common.datetime

import java.time.format.DateTimeFormatter

/** The start of the epoch, a time before anything the program recorded. */
@Suppress("DEPRECATION")
val kotlinx.datetime.Instant.Companion.EPOCH: kotlinx.datetime.Instant get() = kotlinx.datetime.Instant.fromEpochMilliseconds(0)

/**
 * Zero milliseconds, which is 1970-01-01T00:00:00Z.
 */
val kotlin.time.Instant.Companion.EPOCH: kotlin.time.Instant get() = kotlin.time.Instant.fromEpochMilliseconds(0)

@Suppress("DEPRECATION")
fun kotlinx.datetime.Instant.toString(formatter: DateTimeFormatter): String =
    formatter.format(java.time.Instant.ofEpochSecond(epochSeconds, nanosecondsOfSecond.toLong()))

/**
 * Converts through seconds plus nanoseconds, so no precision is lost; date fields need a formatter
 * with a zone.
 */
fun kotlin.time.Instant.toString(formatter: DateTimeFormatter): String =
    formatter.format(java.time.Instant.ofEpochSecond(epochSeconds, nanosecondsOfSecond.toLong()))

/**
 * Date.time counts milliseconds since the epoch.
 */
val java.util.Date.asInstant: kotlin.time.Instant get() = kotlin.time.Instant.fromEpochMilliseconds(time)

/** ISO-8601 text in UTC, such as 2024-05-01T10:15:30Z. */
@Suppress("DEPRECATION")
fun kotlinx.datetime.Instant.toISOString(): String = toString()

/**
 * Instant.toString already gives ISO-8601 in UTC.
 */
fun kotlin.time.Instant.toISOString(): String = toString()
