package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.ui.images.UiImage

/**
 * A screen category as resolved by a [ScreenCategoryProvider]: its display [name] and optional [icon].
 */
data class ScreenCategory(
    val name: LocalizableString,
    val icon: UiImage?,
)
