package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import kotlinx.serialization.Serializable

/**
 * A [com.jetbrains.toolbox.api.localization.LocalizableString] in a form that crosses a process boundary: the English
 * text and its arguments, translated on the side that shows it.
 */
@Serializable
sealed class LocalizableStringDto {
    /** The English text with its arguments filled in, as a message that quotes the DTO (a failure's reason) shows it. */
    final override fun toString(): String = toLocalizableString().localize(Gettext.fallback)

    @Serializable
    data class Translate(val string: String, val args: List<Pair<String, String>>) : LocalizableStringDto()

    @Serializable
    data class TranslateNested(val string: String, val args: List<Pair<String, LocalizableStringDto>>) : LocalizableStringDto()

    @Serializable
    data class KeepAsIs(val string: String) : LocalizableStringDto()
}
