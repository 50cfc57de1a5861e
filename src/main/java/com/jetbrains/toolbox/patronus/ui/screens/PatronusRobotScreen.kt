/*
 * Shows one robot's page by id. The robot is looked up through PatronusRobotEntity. When it is
 * found, the page is a titled view with a status icon and a scrollable list holding base info in
 * an island followed by the build checks. When the lookup returns null, a plain not-found message
 * is shown instead.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuildBaseInfo
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuildChecks
import com.jetbrains.toolbox.patronus.ui.components.PatronusRobotStatusIcon
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun PatronusRobotScreen(robotId: String) {
    PatronusRobotEntity.getRobot(robotId)
        ?.let { robot ->
            val lazyListState = rememberLazyListState()
            ViewOld(
                viewTitle = ViewTitle(
                    title = robot.name.notr(),
                    icon = { PatronusRobotStatusIcon(robot.status) }
                ),
                content = {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState
                    ) {
                        // A single item holds the whole stack, so the LazyColumn gives scrolling
                        // but no per-row laziness.
                        item {
                            VerticalZebra(spacing = 1.5.getUnit()) {
                                // robot info
                                Island(
                                    paddingValues = PaddingValues(2.getUnit())
                                ) {
                                    PatronusBuildBaseInfo(robot)
                                }
                                // The checks are fetched again by robotId rather than taken from
                                // the robot object already loaded.
                                PatronusBuildChecks(robotId)
                            }
                        }
                    }
                }
            )
        } ?: run {
        // This branch is reached when getRobot returns null for this id.
        Text("Robot $robotId not found")
    }
}
