/*
 * Checks the duration and time-range text used in the patronus check list.
 */
package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.patronus.ui.util.formatDuration
import com.jetbrains.toolbox.patronus.ui.util.formatInstantRange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Instant

class TimeFormatTest {
    @Test
    fun `build check times read as the check list shows them`() {
        // Hours are not rolled into days and zero minutes are left out, while a zero duration
        // gives empty text.
        assertEquals("25h 5s", formatDuration(25.hours + 5.seconds))
        assertEquals("", formatDuration(0.seconds))
        // Each end reads as weekday, day, month and 24-hour time, joined by a spaced dash; the
        // expected hours equal the UTC times of the instants.
        assertEquals(
            "Wed, 07 Aug 14:25 — Wed, 07 Aug 15:00",
            formatInstantRange(Instant.parse("2013-08-07T14:25:00Z"), Instant.parse("2013-08-07T15:00:00Z")),
        )
    }
}
