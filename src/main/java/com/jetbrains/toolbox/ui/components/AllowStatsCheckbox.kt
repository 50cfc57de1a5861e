/*
 * Renders the usage-statistics consent checkbox; the caller owns the checked state and receives
 * each toggle through onCheckedChange.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox

@Composable
fun AllowStatsCheckbox(
    checked: Boolean,
    modifier: Modifier = Modifier,
    onCheckedChange: ((Boolean) -> Unit)
) {
    val i18n = LocalI18n.current
    // The label is built by AllowStatsContextHelp, so the checkbox shows the same help icon and
    // privacy popup as other statistics prompts.
    Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, contextHelpText = {
        AllowStatsContextHelp(text = i18n.tr("Help JetBrains to improve Toolbox App by sending anonymous usage statistics"))
    })
}
