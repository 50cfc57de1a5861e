/*
 * Renders one robot entry as a full-width row. On the left is its status icon. On the right, a
 * line shows the repository, an arrow, the target branch and the start time, with the robot's name
 * beneath it. The start time appears as relative text, and a tooltip gives the absolute form.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.util.formatInstant
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import kotlinx.datetime.toStdlibInstant
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea

@Composable
fun PatronusBuild(robot: PatronusRobotEntity) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) lets this column take all width left in the outer row; it is that row's only
        // child.
        Column(modifier = Modifier.weight(1f).padding(getUnit(0.5))) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // IntrinsicSize.Min keeps the icon column only as wide as its narrowest content
                // needs. The Spacer below the icon fills the remaining height, so the icon sits at
                // the top beside the text.
                Column(modifier = Modifier.width(IntrinsicSize.Min).padding(end = getUnit(1))) {
                    PatronusRobotStatusIcon(robot.status)
                    Spacer(modifier = Modifier.fillMaxHeight())
                }

                Column {
                    Row(modifier = Modifier,
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start) {
                        SecondaryText(robot.repository)
                        SecondaryText("→", modifier = Modifier.padding(horizontal = getUnit(0.5)))
                        SecondaryText(robot.targetBranch)
                        // The weighted Spacer takes the free width, pushing the start time to the
                        // row's right edge.
                        Spacer(modifier = Modifier.weight(1f))

                        // Hovering shows the absolute time from formatInstant. toStdlibInstant
                        // converts the kotlinx-datetime value to the stdlib Instant passed to
                        // humanizedRelativeTime.
                        TooltipArea(formatInstant(robot.startedAt)) {
                            SecondaryText(
                                humanizedRelativeTime(robot.startedAt.toStdlibInstant())
                            )
                        }
                    }

                    // Top padding separates the robot name from the repository and branch line
                    // above.
                    Row(modifier = Modifier.padding(top = getUnit(1)),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start) {
                        Text(robot.name)
                    }
                }
            }
        }
    }
}
