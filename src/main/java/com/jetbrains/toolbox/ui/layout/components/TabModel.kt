/*
 * Identifies a tab by a string id and gives it a localizable title.
 */
package com.jetbrains.toolbox.ui.layout.components

import com.jetbrains.toolbox.api.localization.LocalizableString

data class TabModel(
    val id: String,
    val title: LocalizableString,
)
