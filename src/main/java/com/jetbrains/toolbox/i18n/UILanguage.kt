package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.util.Locale

/**
 * The languages the program's screens can be shown in. Official translations are made by the maker, community ones by
 * volunteers; internal ones are offered only in internal mode.
 */
enum class UILanguage(val locale: Locale, val title: LocalizableString, private val kind: Kind) {
    EN(Locale.ENGLISH, notr("English"), Kind.Official),
    DE(Locale.GERMAN, notr("Deutsch"), Kind.Community),
    ES(Locale.forLanguageTag("es-ES"), notr("Español"), Kind.Community),
    FR(Locale.FRENCH, notr("Français"), Kind.Community),
    JA(Locale.JAPANESE, notr("日本語"), Kind.Official),
    KO(Locale.KOREAN, notr("한국어"), Kind.Official),
    PT_BR(Locale.forLanguageTag("pt-BR"), notr("Português (Brasil)"), Kind.Community),
    RU(Locale.forLanguageTag("ru"), notr("Русский"), Kind.Community),
    ZH_CN(Locale.SIMPLIFIED_CHINESE, notr("简体中文"), Kind.Official);

    private enum class Kind { Official, Community, Internal }

    val isCommunity: Boolean get() = kind == Kind.Community
    val isInternal: Boolean get() = kind == Kind.Internal

    @JvmName("isCommunityLanguage") fun isCommunity(): Boolean = isCommunity
    @JvmName("isInternalLanguage") fun isInternal(): Boolean = isInternal

    companion object {
        /** The language matching the system locale, or English. */
        fun of(locale: Locale): UILanguage =
            entries.firstOrNull { it.locale == locale } ?: entries.firstOrNull { it.locale.language == locale.language } ?: EN
    }
}
