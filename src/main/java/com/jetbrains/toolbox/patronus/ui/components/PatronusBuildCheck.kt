/*
 * Renders one robot check as a collapsible panel. The header shows the check's status icon and
 * name, and expanding it reveals one tab per relevant attempt. Each tab's body lists that
 * attempt's failed tests, or a status message when there are none. Whether the panel is expanded
 * and which tab is selected are both kept in local remembered state. The panel starts collapsed,
 * and the last attempt's tab starts selected.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle

import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Draws a tab label as the caller's icon followed by the text, one unit apart, in whatever text
 * style the tab row passes in so selected and unselected tabs can look different.
 */
@Composable
private fun PatronusBuildCheckTabTitle(
    icon: @Composable () -> Unit,
    textStyle: TextStyle,
    text: String
) {
    icon()
    Text(
        text,
        Modifier.padding(start = 1.unit),
        style = textStyle
    )
}
@Composable
fun PatronusBuildCheck(
    robotCheckEntity: PatronusRobotCheckEntity,
    relevantAttempts: List<PatronusRobotCheckAttemptEntity>
) {
    val uiService = LocalPatronusUiService.current
    // Starts false, so the panel first appears collapsed. Each header click flips it.
    var contextMenuExpandedState by remember { mutableStateOf(false) }

    CollapsibleColumn(
        titleContent = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 0.25.unit),
                verticalAlignment = Alignment.Top
            ) {
                PatronusRobotCheckStatusIcon(
                    status = robotCheckEntity.status,
                    modifier = Modifier.padding(end = 1.unit)
                )
                Text(robotCheckEntity.name, color = CrystalPalette.General.primaryText.current)
            }
        },
        accessibleContent = robotCheckEntity.name,
        expanded = contextMenuExpandedState,
        onHeaderClick = { contextMenuExpandedState = !contextMenuExpandedState }
    ) {
        Row(Modifier.padding(top = 1.unit), verticalAlignment = Alignment.Top) {
            // The separator's start and end insets come from the default field paddings, resolved
            // against the current layout direction so they swap sides in right-to-left layouts.
            ViewSeparator(
                PaddingValues(
                    start = defaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                    end = defaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current)
                )
            )
        }

        // Builds one non-closeable tab per attempt, in list order. The label adds one to the
        // attempt number, so an attempt numbered 0 shows as "Attempt 1". Each tab's content is the
        // failed-test view for that attempt.
        val items = relevantAttempts.map { attempt ->
            TabSwitchItemImpl(
                title = { textStyle ->
                    PatronusBuildCheckTabTitle(
                        icon = {
                            PatronusRobotCheckAttemptStatusIcon(attempt.status)
                        },
                        textStyle = textStyle,
                        text = "Attempt ${(attempt.number) + 1}",
                    )
                },
                closeable = false,
                content = { PatronusBuildCheckTabContent(attempt) }
            )
        }

        Box(
            Modifier.padding(vertical = 1.unit),
            contentAlignment = Alignment.TopStart,
            ) {
            // Starts at the last index, so with three attempts tab 2 (the third attempt) is shown
            // first.
            var selectedIndex by remember { mutableStateOf(items.lastIndex) }
            // The tab row and the tab body share this padding so that their left and right edges
            // line up.
            val contentPadding = PaddingValues(
                start = 1.5.unit,
                top = 0.15.unit,
                end = 1.5.unit,
                bottom = 0.15.unit
            )

            TabSwitchLayout(
                tabRow = {
                    Column(
                        modifier = Modifier.padding(contentPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Only the new index from the switch callback is kept. The second callback
                        // argument is ignored.
                        TabSwitchTabRow(
                            items = items,
                            selectedTabIndex = selectedIndex,
                            onSwitch = { index, _ ->
                                selectedIndex = index
                            },
                            modifier = Modifier.fillMaxWidth(),
                            edgePadding = 0.unit,
                            tabDelimiter = 1.5.unit,
                        )
                    }
                }
            ) {
                Spacer(Modifier.height(1.unit))
                Column(
                    modifier = Modifier.padding(contentPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the selected tab's content is composed. The other attempts' failed
                    // tests are not rendered until their tab is chosen.
                    items[selectedIndex].content()
                }
            }
        }
    }
}

/**
 * Fetches the failed tests recorded for the attempt's id. With none, it shows one line chosen by
 * the attempt status and returns. Otherwise it draws zebra-striped rows, each holding a TeamCity
 * link area, a copy button for the test name and the test's exception.
 */
@Composable
fun PatronusBuildCheckTabContent(
    entity: PatronusRobotCheckAttemptEntity
) {
    val uiService = LocalPatronusUiService.current
    // This lookup is not wrapped in remember, so it runs again on every recomposition of this
    // composable.
    val failedTests = PatronusRobotCheckAttemptFailedTestEntity.getFailedTestForAttempt(
        entity.id
    )
    if (failedTests.isEmpty()) {
        // The when covers all four statuses. For example, SUCCESS with no failed tests shows
        // "Build was successful", while RUNNING shows a placeholder because tests may still
        // arrive.
        val noFailedTestsText = when (entity.status) {
            PatronusRobotCheckAttemptEntityStatus.RUNNING -> "Nothing here... yet"
            PatronusRobotCheckAttemptEntityStatus.SUCCESS -> "Build was successful"
            PatronusRobotCheckAttemptEntityStatus.FAILURE -> "Build failed without any message"
            PatronusRobotCheckAttemptEntityStatus.CANCELED -> "Build was canceled"
        }
        SecondaryText(noFailedTestsText)
        // The early return keeps the zebra list from being drawn for an empty result.
        return
    }

    VerticalZebra(1.unit) {
        failedTests.forEach { test ->
            Row {
                HorizontalZebra(1.unit) {
                    Column {
                        Row(verticalAlignment = Alignment.Top) {
                            // The lambda is remembered against the service and the attempt, so the
                            // same instance is reused across recompositions until either of them
                            // changes. It passes the attempt entity rather than the test, so every
                            // row of one attempt opens the same target.
                            val openInTeamCity = remember(uiService, entity) {
                                {
                                    uiService.openTestTeamCity(entity)
                                }
                            }
                            // The area shows a hand cursor on hover and is exposed to
                            // accessibility as a button. A click runs the remembered TeamCity
                            // action.
                            TooltipArea(
                                text = "Open in TeamCity",
                                modifier = Modifier
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .clickable(
                                        role = Role.Button,
                                        onClick = openInTeamCity
                                    )
                            ) {
                            }
                            // Copies the test's name to the clipboard, with "Test name" as the
                            // label for what is copied.
                            CopyToClipboardButton(test.name, "Test name")
                        }
                    }
                    Column {
                        // The exception details for each test sit in a second zebra column beside
                        // the action row.
                        PatronusExceptionPresentation(test)
                    }
                }
            }
        }
    }
}
