/*
 * Converts LocalizableString values to and from LocalizableStringDto, which records text to
 * translate with string arguments, text with nested arguments, or text kept as is. Nested
 * arguments convert recursively in both directions.
 */
package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.impl.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.impl.SimpleLocalizableString
import com.jetbrains.toolbox.i18n.impl.VerbatimLocalizableString

// Only translatable and verbatim strings can be converted; other kinds fail.
fun LocalizableString.toDto(): LocalizableStringDto {
    // Nested argument values recurse through toDto, so one unsupported kind anywhere in the tree
    // makes the whole conversion fail with the IllegalStateException from error.
    return when (this) {
        is SimpleLocalizableString -> LocalizableStringDto.Translate(this.value, emptyList())
        is FormattableLocalizableString -> LocalizableStringDto.Translate(this.value, this.args.toList())
        is FormattableNestedLocalizableString -> LocalizableStringDto.TranslateNested(this.value, this.args.map { it.first to it.second.toDto() })
        is VerbatimLocalizableString -> LocalizableStringDto.KeepAsIs(this.value)
        else -> error("Unknown LocalizableString type: ${this::class.simpleName}")
    }
}

fun LocalizableStringDto.toLocalizableString(): LocalizableString {
    // An empty argument list rebuilds a plain trl string, so a formattable or nested string that
    // had no arguments comes back as a SimpleLocalizableString.
    return when(this) {
        is LocalizableStringDto.Translate -> if (this.args.isEmpty()) trl(this.string) else trl(this.string, *this.args.toTypedArray())
        is LocalizableStringDto.TranslateNested -> if (this.args.isEmpty()) trl(this.string) else trll(this.string, *this.args.map { it.first to it.second.toLocalizableString() }.toTypedArray())
        is LocalizableStringDto.KeepAsIs -> notr(this.string)
    }
}
