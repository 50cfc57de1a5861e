/*
 * Renders a summary of one PatronusRobotEntity: its start time or time range, elapsed duration,
 * branch names, and a clickable area that opens the robot's link. Timing and branch text sit in a
 * weighted column, and the link column sits beside it in the same row. The click action goes
 * through the ui service taken from the composition local.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.patronus.ui.util.formatDuration
import com.jetbrains.toolbox.patronus.ui.util.formatInstant
import com.jetbrains.toolbox.patronus.ui.util.formatInstantRange

import kotlinx.datetime.Clock

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
public fun PatronusBuildBaseInfo(robot: PatronusRobotEntity) {
    val uiService = LocalPatronusUiService.current

    Column {
        val robotId = robot.id
        VerticalZebra(getUnit(1)) {
            Row {
                // Weight 1F gives this column all width the link column leaves free, so the link
                // column ends up at the row's end.
                Column(Modifier.weight(1F)) {
                    // still running builds are measured up to the current moment
                    val duration =
                        robot.finishedAt?.let { robot.finishedAt!! - robot.startedAt }
                            ?: (Clock.System.now() - robot.startedAt)

                    // A finished robot shows a start-to-finish range, for example start and finish
                    // instants formatted together; an unfinished one shows only its start instant.
                    val rangeFormated = robot.finishedAt?.let {
                        formatInstantRange(robot.startedAt, robot.finishedAt!!)
                    } ?: formatInstant(robot.startedAt)

                    // Bottom padding separates the timing row from the branch row.
                    Row(Modifier.padding(0.dp, 0.dp, 0.dp, getUnit(1.5))) {
                        SecondaryText(rangeFormated)
                        SecondaryText(
                            formatDuration(duration),
                            Modifier.padding(horizontal = getUnit(1))
                        )
                    }
                    Row {
                        // With a source branch this reads "source → target"; without one only the
                        // target branch appears.
                        if (robot.sourceBranch != null) {
                            Text(robot.sourceBranch!!)
                            Text("→", Modifier.padding(horizontal = getUnit(0.5)))
                        }
                        Text(robot.targetBranch)
                    }
                }
                Column {
                    // Keyed on uiService and robotId, so the same click lambda is reused across
                    // recompositions until either key changes.
                    val onClick = remember(uiService, robotId) {
                        { uiService.openRobotLink(robotId) }
                    }

                    // The hand cursor and Button role mark the tooltip area as clickable.
                    TooltipArea("Open in browser", Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(role = Role.Button, onClick = onClick)) {
                    }
                }
            }
        }
    }
}
