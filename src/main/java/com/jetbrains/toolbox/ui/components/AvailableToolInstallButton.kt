/*
 * Renders an Install button for an available tool. A click first logs a usage event and then calls
 * install, so the event is recorded before install runs, whatever install then does.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

@Composable
internal fun AvailableToolInstallButton(
    i18n: I18n,
    availableTool: AvailableToolViewState,
    statistics: StatisticsManager,
    install: () -> Unit
) {
    Button(
        text = i18n.tr("Install"),
        onClick = {
            statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
                // The event records a mouse click from the tool tab, with the tool id and its
                // latest build number.
                action = FusEnums.UIAction.INSTALL
                generator = FusEnums.UIGenerator.MOUSE
                tool = availableTool.toolId
                source = FusEnums.UISource.TOOL_TAB
                build = availableTool.latestBuildNumber
            }

            install()
        },
        modifier = Modifier.semantics {
            // Screen readers hear a tool-specific label, such as "Install X" for a tool named X,
            // while the visible text stays the generic "Install".
            text = AnnotatedString(i18n.tr("Install {{toolName}}", "toolName" to availableTool.name))
        }
    )
}
