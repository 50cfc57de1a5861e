/*
 * Describes how an action looks: its name, enabled state, icon and toggle state, plus flags for
 * application-menu use and shortcut availability.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.ImageId

data class ActionPresentation(
    val name: LocalizableString,
    val enabled: Boolean = true,
    val icon: ImageId? = null,
    val toggle: ActionToggle = ActionToggle.NONE,
    val enabledInApplicationMenu: Boolean = true,
    val shortcutAvailable: Boolean = true,
)
