package com.jetbrains.toolbox.ui.layout.spec

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import org.jetbrains.crystal.layout.Badge

/**
 * Page status shown inside the title-bar. Two variants:
 *
 *  - [Indicator] — a [Badge] with an optional label.
 *
 *  - [Custom] — arbitrary composable.
 */
sealed interface PageStatus {
    data class Indicator(
        val badge: Badge,
        val label: LocalizableString?,
    ) : PageStatus

    /**
     * Data-class equality compares the lambda by reference, so two separately created Custom
     * values are unequal.
     */
    data class Custom(
        val content: @Composable () -> Unit,
    ) : PageStatus
}
