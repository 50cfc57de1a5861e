/*
 * Pairs a tab's string id with its localizable display title.
 */
package com.jetbrains.toolbox.ui.page.components

import com.jetbrains.toolbox.api.localization.LocalizableString

data class TabModel(
    val id: String,
    val title: LocalizableString
)
