/*
 * Renders a panel that lists leftover IDE directories grouped by tool, with a delete action per
 * tool and a delete-all action, each behind a confirmation dialog. The composable collects the
 * view model's state flow and keeps two local dialog states; whichever is set decides which Dialog
 * is composed, and a confirmed choice is sent back to the model. When the list empties, the "No
 * directories found" placeholder replaces the section only after the section reports that its
 * footer is gone. Each tool shows its name, its size, an optional last-modified time and its
 * paths, which open in the file manager when one is named.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import kotlinx.datetime.Instant

import okio.Path.Companion.toPath

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.tinylog.kotlin.Logger

/**
 * Panel with leftover IDE directories.
 *
 * @param model source of the data and actions
 */
@Composable
fun ViewScope.LeftoverIDEDirectories(
    model: LeftoverIDEDirectoriesViewModel,
) {
    val i18n = localI18n.current
    // The state can be null before a value arrives, so the next lines fall back to an empty list
    // and a null file manager name, and paths then render as plain text.
    val state by model.state.collectAsState()
    val tools = state?.tools ?: emptyList()
    val fileManagerName = state?.fileManagerName

    // Holds the tool whose per-tool confirmation dialog is open; null means no dialog. Both OK and
    // Cancel reset it to null, which closes the dialog.
    var confirmDeleteState by remember {
        mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(null)
    }
    // True while the delete-all confirmation dialog is open; reset by either dialog button.
    var confirmDeleteAllState by remember {
        mutableStateOf(false)
    }

    // whether the section footer is currently shown; the empty placeholder waits until it is gone
    var footerAnimationResult by remember {
        // remember has no keys, so this initial value is used only once; after that only the
        // section's onState callback changes it.
        mutableStateOf(tools.isNotEmpty())
    }

    // Keyed on both inputs, so the value is recomputed when either changes. Example: after
    // delete-all the list becomes empty while the footer still reports true, so this is false and
    // the section stays; once onState reports false, this becomes true.
    val noDirectoriesVisible by remember(tools.isEmpty(), footerAnimationResult) {
        mutableStateOf(tools.isEmpty() && !footerAnimationResult)
    }

    if (noDirectoriesVisible) {
        // Returning here skips both dialogs and the section, so nothing below is composed while
        // the placeholder shows.
        return NoContent(message = i18n.tr("No directories found"), modifier = Modifier.fillMaxSize())
    }

    // The dialog is composed on every recomposition while a tool is pending, and disappears once
    // the state is cleared.
    confirmDeleteState?.let { toolWithInfo ->
        val tool = toolWithInfo.tool
        Dialog(
            okButtonText =  i18n.tr("Delete"),
            cancelButtonText =  i18n.tr("Cancel"),
            okClicked = {
                Logger.info("Deleting leftover IDE directories ${toolWithInfo.paths.joinToString(", ")}")
                model.cleanLeftoverDirectories(tool, it.toFusUIGenerator())
                confirmDeleteState = null
            },
            cancelClicked = {
                Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
                confirmDeleteState = null
            },
        ) {
            // The count of paths picks the singular or plural template, and the tool's full name
            // is then put into it. For example, one path gives "leftover directory?".
            Text(
                i18n.tr(
                    i18n.trn(
                        "Are you sure you want to delete {{tool}} leftover directory?",
                        "Are you sure you want to delete {{tool}} leftover directories?",
                        toolWithInfo.paths.size.toLong()
                    ),
                    "tool" to tool.fullName
                )
            )
        }
    }

    if (confirmDeleteAllState) {
        Dialog(
            okButtonText =  i18n.tr("Delete"),
            cancelButtonText =  i18n.tr("Cancel"),
            okClicked = {
                Logger.info("Deleting leftover IDE directories ${tools.asSequence().flatMap { it.paths }.joinToString(", ")}")
                model.cleanAllLeftoverDirectories(it.toFusUIGenerator())
                confirmDeleteAllState = false
            },
            cancelClicked = {
                Logger.debug("Canceled deletion of all leftover IDE directories")
                confirmDeleteAllState = false
            },
        ) {
            Text(
                i18n.tr(
                    "Are you sure you want to delete all leftover directories?"
                )
            )
        }
    }

    // With no tools the footer is null, so the section shows no delete-all button. Its removal is
    // what later drives onState to false.
    val footer: @Composable (() -> Unit)? = if (tools.isEmpty()) {
        null
    } else {
        {
            Button(i18n.tr("Delete all directories…"), isPrimary = true) {
                Logger.debug("Asking to confirm the deletion of all leftover IDE directories")

                confirmDeleteAllState = true
            }
        }
    }

    // onState reports the footer's shown state into footerAnimationResult, which controls when the
    // empty placeholder may appear.
    section.fill(
        footer = footer,
        onState = { footerAnimationResult = it }) {
            VerticalZebra(spacing = 2.unit, modifier = Modifier.fillMaxWidth()) {
                for (toolWithInfo in tools) {
                    VerticalZebra(spacing = 1.unit) {
                        HorizontalZebra(spacing = 1.unit, modifier = Modifier.fillMaxWidth()) {
                            // weight(1f) gives the name all the space the button does not use,
                            // which pushes the Delete button to the end. Baseline alignment lines
                            // up the name with the button label.
                            Row(modifier = Modifier.weight(1f).alignByBaseline()) {
                                Text(
                                    toolWithInfo.tool.fullName,
                                    style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                            alignedByBaseline {
                                Button(i18n.tr("Delete…"), isPrimary = true) {
                                    Logger.debug(
                                        "Asking to confirm the deletion of the leftover IDE directories for ${
                                            toolWithInfo.tool.displayName
                                        }"
                                    )

                                    // Setting this composes the per-tool confirmation dialog on
                                    // the next recomposition.
                                    confirmDeleteState = toolWithInfo
                                }
                            }
                        }

                        VerticalZebra(spacing = 1.unit) {
                            // Makes body2 the text style for the size line and the path lines;
                            // hovered paths copy this style to add an underline.
                            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                HorizontalZebra(spacing = 1.unit) {
                                    val totalSizeFormatted = toolWithInfo.totalSize.toString(1)

                                    // DISTANT_PAST marks a tool with no known modification time,
                                    // so only the size is shown. Otherwise the size and a relative
                                    // time share one translated string.
                                    if (toolWithInfo.lastModifiedAt == Instant.DISTANT_PAST) {
                                        SecondaryText(
                                            text = totalSizeFormatted
                                        )
                                    } else {
                                        val lastModifiedFormatted = humanizedRelativeTime(toolWithInfo.lastModifiedAt)

                                        SecondaryText(
                                            text = i18n.tr(
                                                "{{totalSize}}  Last modified: {{date}}",
                                                "totalSize" to totalSizeFormatted,
                                                "date" to lastModifiedFormatted
                                            )
                                        )
                                    }
                                }

                                for (leftoverDir in toolWithInfo.paths) {
                                    val text = leftoverDir.breakable()

                                    if (fileManagerName != null) {
                                        TooltipArea(i18n.tr("Show in {{fileManager}}", "fileManager" to fileManagerName)) {
                                            // Each path in the loop gets its own remembered hover
                                            // flag, so only the path under the pointer is
                                            // underlined.
                                            var isHovered by remember { mutableStateOf(false) }
                                            val textDecoration = if (isHovered) TextDecoration.Underline else TextDecoration.None
                                            // The pointer shows a hand over the path, and hovering
                                            // underlines it. indication = null turns off the click
                                            // highlight, and a click asks the model to open that
                                            // path in the file manager.
                                            val mouseModifier = Modifier
                                                .pointerHoverIcon(icon = PointerIcon.Hand)
                                                .hoverable(
                                                    onEnter = {
                                                        isHovered = true
                                                    },
                                                    onLeave = {
                                                        isHovered = false
                                                    }
                                                )
                                                .clickable(
                                                    interactionSource = remember { MutableInteractionSource() },
                                                    indication = null,
                                                    onClick = { model.openInFileManager(leftoverDir.toPath()) }
                                                )
                                            Row(modifier = mouseModifier) {
                                                SecondaryText(text = text, textStyle = LocalTextStyle.current.copy(textDecoration = textDecoration))
                                            }
                                        }
                                    } else {
                                        // With no file manager name the path is shown as text
                                        // only, with no tooltip, hover or click handling.
                                        SecondaryText(
                                            text = text
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}
