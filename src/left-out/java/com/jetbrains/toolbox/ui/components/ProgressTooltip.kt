/*
 * Shows a tooltip over the given content that reads the progress as a localized "N% complete"
 * message, choosing the plural form from the percentage.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun ProgressTooltip(
    progress: Float,
    tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    // Progress is a fraction scaled to percent and truncated: 0.456 becomes 45, and 1.0 becomes
    // 100.
    val progressInPercents = (progress * 100).toInt()
    val progressStatus =
        trn(
            i18n,
            "1% complete",
            "{0,number,integer}% complete",
            progressInPercents.toLong(),
            progressInPercents
        )
    // A null placement falls back to the theme's tooltip placement.
    TooltipArea(progressStatus, tooltipPlacement = tooltipPlacement ?: LocalTooltipStyle.current.placement, content = content)
}
