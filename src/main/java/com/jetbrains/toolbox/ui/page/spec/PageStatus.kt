package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import org.jetbrains.crystal.layout.Badge

/**
 * Optional status shown with a page title.
 */
public sealed interface PageStatus {
    /** A [Badge] indicator with an optional label. */
    public data class Indicator(val badge: Badge, val label: LocalizableString?) : PageStatus

    /** Arbitrary content slot. */
    public data class Custom(val content: @Composable () -> Unit) : PageStatus
}
