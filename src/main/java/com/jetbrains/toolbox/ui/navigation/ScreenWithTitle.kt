package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A screen for use in navigation paired with its title and breadcrumb (navigation) title.
 */
data class ScreenWithTitle(
    val screen: Screen,
    val title: LocalizableString,
    val navigationTitle: LocalizableString
)
