/*
 * Renders a screen that lists cached frontends of remote tools, with a delete button for each one
 * and a footer button that deletes them all. The model is fetched once from the view manager, and
 * its state flow drives the tool list. Two remembered values decide which confirmation dialog is
 * open. Clicking a delete button only sets one of these values. The matching dialog's OK handler
 * calls the model and then resets the value, which closes the dialog. A third flag comes from the
 * section's fill-animation callback and holds back the empty placeholder until the footer has
 * finished animating.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger

internal val `lambda-1`: @Composable ViewScope.() -> Unit = @Composable {
    val i18n = LocalI18n.current
    val viewManager = LocalToolboxAppViewManager.current
    // remember keeps one model instance across recompositions instead of asking the view manager
    // again each time.
    val model = remember { viewManager.frontendToolsCleanup() }
    val cleanupState by model.state.collectAsState()
    val tools = cleanupState.tools
    // A null value means no single-tool dialog is open. Holding a tool opens the confirmation for
    // that tool.
    val confirmDeleteState = remember { mutableStateOf<FrontendToolCleanupViewState.FrontendTool?>(null) }
    val confirmDeleteAllState = remember { mutableStateOf(false) }
    // Starts as true when tools exist, so the placeholder cannot appear before the animation
    // callback reports. If the list is empty on first composition, it starts false and the
    // placeholder shows at once.
    val footerAnimationResultState = remember { mutableStateOf(!tools.isEmpty()) }
    // The empty placeholder is shown only once the footer reports it is no longer visible
    val noFrontendToolsState by remember(tools.isEmpty(), footerAnimationResultState.value) {
        val value = tools.isEmpty() && !footerAnimationResultState.value
        mutableStateOf(value)
    }
    if (noFrontendToolsState) {
        NoContent(
            message = i18n.tr("No cached frontends of remote tools found"),
            modifier = Modifier.fillMaxSize()
        )
    } else {
        // The value is read once into a local, so the dialog lambdas below capture a non-null
        // tool.
        val toDelete = confirmDeleteState.value
        if (toDelete != null) {
            // Both handlers set the state back to null, which removes this dialog on the next
            // recomposition. OK also passes the dialog's callback argument to the model after
            // converting it with toFusUIGenerator.
            Dialog(
                okLabel = i18n.tr("Delete"),
                onOk = {
                    Logger.info("Deleting frontend of ${toDelete.nameWithVersion}")
                    model.deleteFrontendTool(toDelete, it.toFusUIGenerator())
                    confirmDeleteState.value = null
                },
                cancelLabel = i18n.tr("Cancel"),
                onCancel = {
                    Logger.debug("Canceled deletion of frontend of ${toDelete.nameWithVersion}")
                    confirmDeleteState.value = null
                },
                text = @Composable {
                    Text(text = i18n.tr("Are you sure you want to delete frontend of {{nameAndVersion}}?", "nameAndVersion" to toDelete.nameWithVersion))
                }
            )
        }
        if (confirmDeleteAllState.value) {
            // On OK, the names are joined only for the log line, using the tools list captured
            // when this composition ran. The actual deletion is left to deleteAllFrontendTools.
            Dialog(
                okLabel = i18n.tr("Delete"),
                onOk = {
                    val toolsToDelete = tools.asSequence().map { tool -> tool.nameWithVersion }.joinToString(", ")
                    Logger.info("Deleting following frontends of remote tools $toolsToDelete")
                    model.deleteAllFrontendTools(it.toFusUIGenerator())
                    confirmDeleteAllState.value = false
                },
                cancelLabel = i18n.tr("Cancel"),
                onCancel = {
                    Logger.debug("Canceled deletion of all frontends")
                    confirmDeleteAllState.value = false
                },
                text = @Composable {
                    Text(i18n.tr("Are you sure you want to delete all frontends for remote tools?"))
                }
            )
        }
        // Passing null when the list is empty removes the delete-all footer button. Each
        // fill-animation result is stored in footerAnimationResultState, which drives the
        // placeholder decision above.
        section.fill(footerButtons = if (tools.isEmpty()) null else @Composable {
            Button(
                text = i18n.tr("Delete all cached frontends of remote tools…"),
                primary = true,
                onClick = {
                    Logger.debug("Asking to confirm the deletion of all cached frontends")
                    confirmDeleteAllState.value = true
                }
            )
        }, onFillAnimationEnd = { footerAnimationResultState.value = it }) {
            SpacedColumn(spacing = getUnit(2), modifier = Modifier.fillMaxWidth()) {
                // Emits one block per tool, in the model's list order. Each block has a title row
                // with a delete button, then a secondary line.
                tools.forEach { tool ->
                    SpacedColumn(spacing = getUnit(1)) {
                        SpacedRow(spacing = getUnit(1), modifier = Modifier.fillMaxWidth()) {
                            // weight(1f) lets the title take the remaining width, which pushes the
                            // Delete button to the row's end. Baseline alignment keeps the title
                            // text level with the button label.
                            Row(modifier = Modifier.weight(1f).alignByBaseline()) {
                                Column {
                                    Text(
                                        text = i18n.tr("Frontend of {{toolName}}", "toolName" to tool.nameWithVersion),
                                        style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                                    )
                                }
                            }
                            alignedByBaseline {
                                Button(
                                    text = i18n.tr("Delete…"),
                                    primary = true,
                                    onClick = {
                                        Logger.debug("Asking to confirm the deletion of cached frontend of ${tool.nameWithVersion}")
                                        confirmDeleteState.value = tool
                                    }
                                )
                            }
                        }
                        // Supplies body2 as the default text style for the secondary size and
                        // last-used line.
                        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                            SpacedRow(spacing = getUnit(1)) {
                                val sizeStr = tool.totalSize.toString(1)
                                val lastUsed = tool.lastUsedAt
                                // Without a last-used time, only the size string is shown.
                                // Otherwise the size and a humanized relative time share one
                                // translated string.
                                if (lastUsed == null) {
                                    SecondaryText(sizeStr)
                                } else {
                                    SecondaryText(
                                        text = i18n.tr(
                                            "{{totalSize}}  Last used: {{date}}",
                                            "totalSize" to sizeStr,
                                            "date" to lastUsed.humanizedRelativeTime()
                                        )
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
