/*
 * Provides small UI helpers for Compose screens: text transforms that put soft hyphens or word
 * joiners between code points, theme-to-Compose color conversion, localized relative-time labels,
 * a ticking timer composable, case-insensitive splitting around search matches, and mapping input
 * event sources to usage-statistics enums. The helpers are independent of one another. Both
 * breakable variants and nonBreakable delegate to the private burgerize.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.platform.ui.theme.Color

import java.util.regex.Pattern

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.plus

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Each of the light and dark variants goes through asComposeColor.
 */
fun com.jetbrains.toolbox.platform.ui.theme.ThemeColor.asCrystalThemeColor() =
    ThemeColor(light.asComposeColor(), dark.asComposeColor())

fun String.breakable(): String = this.burgerize(with = '\u00AD')
/**
 * If the string contains after, a soft hyphen follows only each occurrence of that char. Otherwise
 * it falls back to every code point.
 */
fun String.breakable(after: Char): String = this.burgerize(with = '\u00AD', after = after)

/**
 * With no groups, word joiners go between all code points to forbid breaks. With groups, each
 * occurrence of each group is replaced by its joined form and the rest of the text is untouched.
 */
fun String.nonBreakable(vararg nonBreakableGroups: String): String =
    if (nonBreakableGroups.isEmpty()) this.burgerize(with = '\u2060')
    else nonBreakableGroups.fold(this) { acc, it -> acc.replace(it, it.nonBreakable()) }

/**
 * Walks by code point so surrogate pairs are never split. The doubled capacity covers at most one
 * inserted char per code point.
 */
private fun String.burgerize(with: Char, after: Char? = null): String {
    if (this.isEmpty()) return this
    val containsAfter = (after?.let { contains(it) } == true)

    return buildString(capacity = this.length * 2) {
        // Compared against below so that no separator ends the result.
        val lastCodePointIndex = Character.codePointCount(this@burgerize, 0, this@burgerize.length) - 1
        var offset = 0
        var codePointIndex = 0
        while (offset < this@burgerize.length) {
            val codePoint = Character.codePointAt(this@burgerize, offset)
            // Supplementary code points become null here, so they can never match after.
            val asChar = codePoint.takeIf { it <= Char.MAX_VALUE.code }?.toChar()
            val shouldAppendWith =
                if (codePointIndex == lastCodePointIndex) false else (!containsAfter || (asChar == after))
            appendCodePoint(codePoint)
            if (shouldAppendWith) append(with)
            offset += Character.charCount(codePoint)
            codePointIndex++
        }
    }
}

/**
 * "FF" supplies full alpha, and the shift puts the ARGB value in the upper 32 bits, where Compose
 * keeps sRGB colors. For example, "#336699" becomes 0xFF336699 shl 32. The alpha is then replaced
 * by opacity.
 */
fun Color.asComposeColor() =
    androidx.compose.ui.graphics.Color(("FF" + hex.trimStart('#')).toULong(16) shl 32).copy(alpha = opacity)

/* Utils to humanize relative time */
@Composable
fun humanizedRelativeTime(timestamp: Instant): String {
    val i18n = LocalI18n.current
    val now = Clock.System.now()
    // A timestamp in the future gives a negative duration, which lands in the "a few seconds ago"
    // branch.
    val duration = now - timestamp
    return when {
        duration < 1.minutes -> i18n.tr("a few seconds ago")
        // The count is passed twice, as the plural selector and as the {0} argument.
        duration < 1.hours -> duration.inWholeMinutes.let {
            i18n.trn(
                "a minute ago",
                "{0,number,integer} minutes ago",
                it,
                it
            )
        }

        duration < 1.days -> duration.inWholeHours.let {
            i18n.trn(
                "an hour ago",
                "{0,number,integer} hours ago",
                it,
                it
            )
        }

        duration < 7.days -> duration.inWholeDays.let {
            i18n.trn(
                "a day ago",
                "{0,number,integer} days ago",
                it,
                it
            )
        }

        // Weeks are whole days divided by 7, so 20 days reads "2 weeks ago".
        duration < 30.days -> duration.inWholeDays.let {
            (it / 7).let { count ->
                i18n.trn(
                    "a week ago",
                    "{0,number,integer} weeks ago",
                    count,
                    count
                )
            }
        }

        // Months are approximated as 30 days, so 45 days gives 1 month and 360 days gives 12
        // months.
        duration < 365.days -> duration.inWholeDays.let {
            (it / 30).let { count ->
                i18n.trn(
                    "a month ago",
                    "{0,number,integer} months ago",
                    count,
                    count
                )
            }
        }

        else -> duration.inWholeDays.let {
            (it / 365).let { count ->
                i18n.trn(
                    "a year ago",
                    "{0,number,integer} years ago",
                    count,
                    count
                )
            }
        }
    }
}

/**
 * Adds Dispatchers.Default to the UI scope's context but keeps its Job, so work is cancelled with
 * the UI scope. It is re-created only when uiCoroutineScope changes.
 */
@Composable
fun rememberComputationScope(uiCoroutineScope: CoroutineScope = rememberCoroutineScope()) =
    remember(uiCoroutineScope) { uiCoroutineScope + Dispatchers.Default }

/**
 * Concatenating the result restores text, and matched pieces keep their original case. For
 * example, ("FooBarfoo", "foo") gives ["Foo", "Bar", "foo"].
 */
fun splitTextIncludingSubstrings(text: String, searchSubstring: String) =
    if (text.isEmpty() || searchSubstring.isEmpty()) listOf(text)
    else buildList {
        // Quoting makes regex metacharacters in the search text match literally.
        val re = Pattern.quote(searchSubstring).toRegex(RegexOption.IGNORE_CASE)
        var currentPosition = 0

        re.findAll(text).forEach {
            val nextPosition = it.range.first
            if (nextPosition > currentPosition) {
                add(text.substring(currentPosition, nextPosition))
            }

            add(text.substring(it.range))

            // findAll yields non-overlapping matches, so the next match starts at or after this
            // position.
            currentPosition = it.range.last + 1
        }

        if (currentPosition < text.length) {
            add(text.substring(currentPosition))
        }
    }

fun EventGenerator.toFusUIGenerator() = when (this) {
    EventGenerator.Mouse -> FusEnums.UIGenerator.MOUSE
    EventGenerator.Keyboard -> FusEnums.UIGenerator.KEYBOARD
    EventGenerator.Hotkey -> FusEnums.UIGenerator.HOTKEY
    EventGenerator.UserInput -> FusEnums.UIGenerator.USER_INPUT
    EventGenerator.WindowFocus -> FusEnums.UIGenerator.WINDOW_ACTIVATION
}

@Composable
fun Timer(updateInterval: Duration, clock: Clock = Clock.System, content: @Composable (Instant) -> Unit) {
    // Restarts when the interval or clock changes. The first value is available immediately, and
    // the loop stops when the composable leaves composition.
    val now by produceState(clock.now(), updateInterval, clock) {
        while (true) {
            delay(updateInterval)
            value = clock.now()
        }
    }

    // content recomposes with each new tick.
    content(now)
}

/**
 * [block] applied to this value when [condition] holds, else this value unchanged.
 */
inline fun <T> T.letIf(condition: Boolean, block: (T) -> T): T = if (condition) block(this) else this
