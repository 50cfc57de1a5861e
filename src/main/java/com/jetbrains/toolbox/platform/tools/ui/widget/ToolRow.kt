/*
 * Chooses one card for a tool by priority: a pending install request first, then a pending update
 * request, then the installed tool. Each branch returns early, so at most one card is rendered.
 * Nothing is rendered for a tool entity that no longer exists or that has none of these.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

@Composable
fun ToolRow(
    toolInfo: ToolInfoEntity,
    modifier: Modifier = Modifier,
) {
    // Stops before any relations are read when the entity is no longer in the database.
    if (!toolInfo.exists()) return

    val pendingInstall = toolInfo.toolInstallRequest()
    if (pendingInstall != null) {
        ToolInstallRequestCard(
            entity = pendingInstall,
            modifier = modifier,
        )
        return
    }

    val pendingUpdate = toolInfo.toolUpdateRequest()
    if (pendingUpdate != null) {
        val installed = toolInfo.installedTool()
        // Restart is only offered when the tool is already installed
        val onRestart = if (installed != null) {
            changeDatabase(
                remember<ChangeScope.() -> Unit>(installed) {
                    {
                        issueRestartRequest(
                            installedTool = installed,
                            existingRequest = ToolRestartRequestEntity.findByInstalledTool(installed),
                        )
                    }
                }
            )
        } else null

        ToolUpdateRequestCard(
            entity = pendingUpdate,
            modifier = modifier,
            onRestart = onRestart,
        )
        return
    }

    val installed = toolInfo.installedTool()
    if (installed != null) {
        ToolCard(
            entity = installed,
            modifier = modifier,
        )
    }
}
