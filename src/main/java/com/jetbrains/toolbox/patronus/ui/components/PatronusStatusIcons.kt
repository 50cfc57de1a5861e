/*
 * Draws a small filled circle whose colour shows a check attempt status. The robot, check and
 * attempt icons all call the same private dot, so they look alike and one colour change affects
 * all three.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus

/** A dot in the colour of the status: blue running, green passed, red failed, grey canceled. */
@Composable
private fun PatronusStatusDot(status: PatronusRobotCheckAttemptEntityStatus, modifier: Modifier) {
    // The when is an expression over the enum with no else branch, so a new status value will not
    // compile until it is given a colour here.
    val color = when (status) {
        PatronusRobotCheckAttemptEntityStatus.RUNNING -> Color(0xFF3574F0)
        PatronusRobotCheckAttemptEntityStatus.SUCCESS -> Color(0xFF5FB865)
        PatronusRobotCheckAttemptEntityStatus.FAILURE -> Color(0xFFE55765)
        PatronusRobotCheckAttemptEntityStatus.CANCELED -> Color(0xFF8C8C8C)
    }
    // The caller's modifier comes first and the size and round background are added after it.
    Box(modifier.size(1.5.unit).background(color, CircleShape))
}

/**
 * The default empty Modifier lets callers omit layout arguments.
 */
@Composable
fun PatronusRobotStatusIcon(status: PatronusRobotCheckAttemptEntityStatus, modifier: Modifier = Modifier) =
    PatronusStatusDot(status, modifier)

@Composable
fun PatronusRobotCheckStatusIcon(status: PatronusRobotCheckAttemptEntityStatus, modifier: Modifier = Modifier) =
    PatronusStatusDot(status, modifier)

@Composable
fun PatronusRobotCheckAttemptStatusIcon(status: PatronusRobotCheckAttemptEntityStatus, modifier: Modifier = Modifier) =
    PatronusStatusDot(status, modifier)
