/*
 * Renders the leftover IDE directories screen: one entry per tool showing its size, last-modified
 * time and directory paths, with buttons to delete one tool's directories or all of them after a
 * confirmation dialog. render hands renderRemoteEnvironmentModel lambdas that reach the app view
 * manager and build a LeftoverIDEDirectoriesViewModel, and the content lambda then draws from that
 * model's collected state. Which confirmation dialog is open lives in remembered state that
 * buttons set and dialog actions clear. The empty placeholder waits for the section footer to
 * report that it is hidden.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localToolboxAppViewManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import kotlin.time.Instant

import okio.Path.Companion.toPath

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.tinylog.kotlin.Logger

/**
 * Keeps no state of its own; the factory and snackbar manager are only passed through to
 * renderRemoteEnvironmentModel on each render.
 */
class LeftoverIdeDirectoriesView(
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.LeftoverIDEDirectories> {
    @Composable
    override fun render(data: Screen.LeftoverIDEDirectories) {
        val toolboxAppViewManager = localToolboxAppViewManager.current
        // The first lambda asks the app view manager for leftoverIDEDirectories, the second builds
        // the view model from a view manager and coroutine scope, and the trailing lambda draws
        // the screen once a model is supplied.
        renderRemoteEnvironmentModel(data, environmentViewManagerFactory, snackbarManager, { toolboxAppViewManager.leftoverIDEDirectories() }, { viewManager, coroutineScope ->
            viewManager.getLeftoverIDEDirectoriesModel(coroutineScope)
        }, data.title) { model: LeftoverIDEDirectoriesViewModel ->
            View(data) {
                val i18n = localI18n.current
                // State is nullable, so before the first value arrives the screen behaves as if
                // there were no tools and no file manager.
                val state by model.state.collectAsState()
                val tools = state?.tools ?: emptyList()
                val fileManagerName = state?.fileManagerName
                // A non-null value opens the per-tool confirmation dialog for that tool; false or
                // null means no dialog is shown.
                var confirmDeleteState: LeftoverIDEDirectoriesViewState.ToolWithInfo? by remember { mutableStateOf(null) }
                var confirmDeleteAllState by remember { mutableStateOf(false) }
                // reported by the section footer; the empty placeholder waits until the footer is gone
                var footerAnimationResultState by remember { mutableStateOf(tools.isNotEmpty()) }
                val empty = tools.isEmpty()
                // Keyed on both values, so it is recomputed only when either changes. Example:
                // deleting the last tool makes tools empty while the footer still reports true, so
                // the list stays; once onFooterToggle sets false, the placeholder appears. If
                // tools are already empty on first composition, the initial false shows the
                // placeholder at once.
                val noDirectoriesVisible by remember(empty, footerAnimationResultState) {
                    mutableStateOf(tools.isEmpty() && !footerAnimationResultState)
                }
                if (noDirectoriesVisible) {
                    NoContent(i18n.tr("No directories found"), Modifier.fillMaxSize())
                    // Returning here also skips both dialogs, so neither can be shown while the
                    // placeholder is visible.
                    return@View
                }
                confirmDeleteState?.let { state ->
                    val tool = state.tool
                    // Both actions reset confirmDeleteState to null, which closes the dialog on
                    // the next composition. The model is given the tool rather than the listed
                    // paths; the paths are only logged.
                    Dialog(
                        primaryButton = i18n.tr("Delete"),
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = { generator ->
                            Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
                            confirmDeleteState = null
                        },
                        onPrimaryAction = { generator ->
                            Logger.info("Deleting leftover IDE directories ${state.paths.joinToString()}")
                            model.cleanLeftoverDirectories(tool, generator.toFusUIGenerator())
                            confirmDeleteState = null
                        }
                    ) {
                        // The plural form is chosen by the number of paths, e.g. one path selects
                        // the singular text, and tr then fills in the tool name.
                        val message = i18n.trn(
                            "Are you sure you want to delete {{tool}} leftover directory?",
                            "Are you sure you want to delete {{tool}} leftover directories?",
                            state.paths.size.toLong()
                        )
                        Text(i18n.tr(message, "tool" to tool.fullName))
                    }
                }
                if (confirmDeleteAllState) {
                    // The logged list is built from the tools captured in this composition,
                    // flattening every tool's paths into one comma-separated string.
                    Dialog(
                        primaryButton = i18n.tr("Delete"),
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = {
                            Logger.debug("Canceled deletion of all leftover IDE directories")
                            confirmDeleteAllState = false
                        },
                        onPrimaryAction = {
                            val directories = tools.asSequence().flatMap { it.paths }.joinToString()
                            Logger.info("Deleting leftover IDE directories $directories")
                            model.cleanAllLeftoverDirectories(it.toFusUIGenerator())
                            confirmDeleteAllState = false
                        }
                    ) {
                        Text(i18n.tr("Are you sure you want to delete all leftover directories?"))
                    }
                }

                // With no tools there is no footer, so the section hides it and reports false
                // through onFooterToggle, which is what lets the placeholder appear.
                section.fill(footer = if (tools.isEmpty()) null else {
                    {
                        Button(i18n.tr("Delete all directories…"), onClick = {
                            Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                            confirmDeleteAllState = true
                        })
                    }
                }, onFooterToggle = { shouldBeShown ->
                    footerAnimationResultState = shouldBeShown
                }) {
                    SpacedColumn(2.unit, Modifier.fillMaxWidth()) {
                        tools.forEach { toolWithInfo ->
                            SpacedColumn(1.unit) {
                                SpacedRow(1.unit, Modifier.fillMaxWidth()) {
                                    // weight(1f) lets the name take the remaining width, which
                                    // pushes the Delete button to the end of the row.
                                    Row(modifier = Modifier.weight(1f).alignByBaseline()) {
                                        Text(
                                            text = toolWithInfo.tool.fullName,
                                            style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                                        )
                                    }
                                    alignedByBaseline {
                                        // Only records the chosen tool; the dialog built above
                                        // reads it on recomposition and performs the deletion.
                                        Button(i18n.tr("Delete…"), onClick = {
                                            Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${toolWithInfo.tool.displayName}")
                                            confirmDeleteState = toolWithInfo
                                        })
                                    }
                                }
                                SpacedColumn(1.unit) {
                                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                        SpacedRow(1.unit) {
                                            val totalSize = humanFileSize(toolWithInfo.totalSize.bytes, 1)
                                            // DISTANT_PAST marks an unknown modification time, so
                                            // only the size is shown in that case.
                                            if (toolWithInfo.lastModifiedAt == Instant.DISTANT_PAST) {
                                                SecondaryText(totalSize)
                                            } else {
                                                val date = humanizedRelativeTime(toolWithInfo.lastModifiedAt)
                                                SecondaryText(i18n.tr("{{totalSize}}  Last modified: {{date}}", "totalSize" to totalSize, "date" to date))
                                            }
                                        }
                                        toolWithInfo.paths.forEach { leftoverDir ->
                                            val displayText = leftoverDir.breakable()
                                            // Without a file manager name, paths are plain text
                                            // with no tooltip, hover effect or click action.
                                            if (fileManagerName != null) {
                                                TooltipArea(i18n.tr("Show in {{fileManager}}", "fileManager" to fileManagerName)) {
                                                    // Remembered inside the loop, so each path keeps its
                                                    // own hover flag, and only the hovered path is
                                                    // underlined.
                                                    var hovered by remember { mutableStateOf(false) }
                                                    val textDecoration = if (hovered) {
                                                        TextDecoration.Underline
                                                    } else {
                                                        TextDecoration.None
                                                    }
                                                    // With indication set to null no ripple is drawn, so
                                                    // the underline and hand cursor are the only visual
                                                    // feedback.
                                                    val interactionSource = remember { MutableInteractionSource() }
                                                    Row(
                                                        modifier = Modifier
                                                            .pointerHoverIcon(PointerIcon.Hand)
                                                            .hoverable(onEnter = { hovered = true }, onExit = { hovered = false })
                                                            .clickable(interactionSource = interactionSource, indication = null) {
                                                                // The path string is converted to an okio Path
                                                                // before it is handed to the model.
                                                                model.openInFileManager(leftoverDir.toPath())
                                                            }
                                                    ) {
                                                        SecondaryText(displayText, style = LocalTextStyle.current.copy(textDecoration = textDecoration))
                                                    }
                                                }
                                            } else {
                                                // The same breakable text is used in both branches,
                                                // so long paths wrap the same way whether or not
                                                // they are clickable.
                                                SecondaryText(displayText)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
