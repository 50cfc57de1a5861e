package com.jetbrains.toolbox.ui.widget.model

import com.jetbrains.toolbox.api.localization.LocalizableString

/** Tab title for a widget section. */
public data class WidgetTabPresentation(public val title: LocalizableString)
