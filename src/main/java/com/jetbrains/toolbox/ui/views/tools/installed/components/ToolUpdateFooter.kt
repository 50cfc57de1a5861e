/*
 * Renders the footer row for an installed tool's pending update, driven entirely by a
 * ToolUpdateFooterViewState. The displayProgress flag cross-fades between Update/Skip buttons and
 * an install progress view stacked in the same spot, while displaySkipButton decides whether a
 * what's-new link fills the rest of the row. Clicks are forwarded to the caller's callbacks.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.HSpacer

@Composable
fun ToolUpdateFooter(
    viewState: ToolUpdateFooterViewState,
    onSkip: (UIGenerator) -> Unit = {},
    onUpdate: (UIGenerator) -> Unit = {},
    onCancel: (UIGenerator) -> Unit = {},
) {
    val i18n = localI18n.current
    Row(
        modifier = Modifier.fillMaxWidth().height(3.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both fade layers sit stacked in one Box, so swapping them does not shift the rest of the
        // row.
        Box {
            FastFadeInOut(visible = !viewState.displayProgress) {
                Row(verticalAlignment = Alignment.Top) {
                    // Each button click reports UIGenerator.MOUSE. The callback defaults do
                    // nothing, so a caller that omits them gets inert buttons.
                    Button(i18n.tr("Update"), enabled = true, onClick = { onUpdate.invoke(UIGenerator.MOUSE) })
                    HSpacer(1.unit)
                    Button(i18n.tr("Skip"), onClick = { onSkip.invoke(UIGenerator.MOUSE) })
                }
            }

            // This layer is visible exactly when the buttons are hidden. onCancel is passed
            // through unchanged, leaving the generator value to InstallProgress.
            FastFadeInOut(visible = viewState.displayProgress) {
                InstallProgress(
                    viewState.installProgress,
                    TooltipPlacement.CursorPoint(
                        alignment = Alignment.TopEnd,
                        offset = DpOffset(8.dp, -8.dp)
                    ),
                    onCancel = onCancel
                )
            }
        }

        // weight(1f) takes the remaining width, and Arrangement.End pushes the link to the right
        // edge, 3 units clear of the Box.
        if (viewState.displaySkipButton) {
            Row(
                modifier = Modifier.padding(start = 3.unit).weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                WhatsNewInToolLink(
                    viewState.whatsNewInTool,
                    FusEnums.UISource.TOOL_SETTINGS,
                )
            }
        }
    }
}
