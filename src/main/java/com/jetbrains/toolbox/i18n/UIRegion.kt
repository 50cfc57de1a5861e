package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

/** The region the IDEs are told the user works in; it picks regional services (mirrors, stores). */
enum class UIRegion(val title: LocalizableString) {
    NOT_SPECIFIED(trl("Not specified")),
    AMERICA(trl("America")),
    EUROPE(trl("Europe")),
    ASIA(trl("Asia")),
    CHINA(trl("Mainland China")),
    OTHER(trl("Other")),
}
