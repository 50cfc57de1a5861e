/*
 * Renders each tool in the current migration state as a row of the vertical zebra layout. Rows
 * fade out with the supplied exit transition once their migration succeeds.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.jetbrains.toolbox.manager.tool.MigrationManager
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.VerticalZebraScope

/**
 * Draws the tools of a migration as VerticalZebraScope content.
 */
class MigrationToolsZebraContent(
    private val migrationState: State<MigrationManager.State>,
    private val migratedToolExitTransition: ExitTransition
) {
    @Composable
    operator fun VerticalZebraScope.invoke() {
        // Reading migrationState.value subscribes this composable to the state, so each state
        // change recomposes the list. Wrapping each row in key(tool.key) ties its animation state
        // to the tool rather than to its position in the list.
        migrationState.value.tools.forEach { tool ->
            key(tool.key) {
                // Tools fade out once they have been migrated successfully
                FadeInOut(
                    visible = tool.status != MigrationManager.ToolMigrationStatus.Success,
                    exit = migratedToolExitTransition,
                ) {
                    MigrationItem(tool)
                }
            }
        }
    }
}
