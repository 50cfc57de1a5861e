package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

data class ActionPresentation(
    val name: LocalizableString,
    val enabled: Boolean = true,
)
