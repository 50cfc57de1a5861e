package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import org.jetbrains.crystal.SecondaryText

/** The checks of one robot; checks with no attempt yet are not listed. */
@Composable
fun PatronusBuildChecks(robotId: String) {
    Column {
        PatronusRobotCheckEntity.getChecksForRobot(robotId).forEach { check ->
            val attempts = PatronusRobotCheckAttemptEntity.getAttemptsForCheck(check)
            if (attempts.isNotEmpty()) PatronusBuildCheck(check, attempts)
        }
    }
}

/** What a failed test threw, selectable for copying. */
@Composable
fun PatronusExceptionPresentation(test: PatronusRobotCheckAttemptFailedTestEntity) {
    SelectionContainer {
        SecondaryText(test.exception ?: "No message")
    }
}
