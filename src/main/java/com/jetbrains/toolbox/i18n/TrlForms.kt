package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

/** [trl] and [notr] in the forms some callers write it: `trl { "text" }` and `"text".trl()`. */
fun trl(text: () -> String): LocalizableString = trl(text())

fun String.trl(): LocalizableString = trl(this)

fun String.notr(): LocalizableString = notr(this)
