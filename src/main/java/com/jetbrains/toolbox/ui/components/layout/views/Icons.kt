package com.jetbrains.toolbox.ui.components.layout.views

/**
 * Resource paths of the main menu's icons.
 */
object Icons {
    const val SETTINGS = "icons/settings.svg"
    const val SETTINGS_CHECK_FOR_UPDATES = "icons/check-for-updates.svg"
    const val OUT = "icons/out.svg"
}
