package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * Shared composable that shows a badge reading "New", translated through the current LocalI18n.
 */
@JvmField
val newBadgeContent: @Composable () -> Unit =  @Composable {
    val i18n = LocalI18n.current
    BadgeText(i18n.tr("New"))
}
