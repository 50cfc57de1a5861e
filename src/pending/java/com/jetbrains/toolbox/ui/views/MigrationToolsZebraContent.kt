package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.jetbrains.toolbox.manager.tool.MigrationManager
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.VerticalZebraScope

/**
 * Implements the VerticalZebraScope receiver-function type, so an instance can be passed wherever
 * such a content lambda is expected.
 */
class MigrationToolsZebraContent(
    private val migrationState: State<MigrationManager.State>,
    private val migratedToolExitTransition: ExitTransition
) : @Composable VerticalZebraScope.() -> Unit {
    @Composable
    override fun invoke(scope: VerticalZebraScope) {
        // key(tool.key) ties each item's state to its tool, so a running fade stays with the right
        // tool when the list changes.
        migrationState.value.tools.forEach { tool ->
            key(tool.key) {
                // Tools fade out once they have been migrated successfully
                FadeInOut(
                    shown = tool.status != MigrationManager.ToolMigrationStatus.Success,
                    exitTransition = migratedToolExitTransition,
                ) {
                    MigrationItem(tool)
                }
            }
        }
    }
}
