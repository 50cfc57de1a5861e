/*
 * Renders the cached frontends of remote tools as a list, with a delete button on each entry and
 * one footer button that deletes them all. Each button only records a pending choice in local
 * state, and a confirmation dialog then calls the view model's delete method and clears that
 * choice. The list comes from the view model's state flow, so deletions show up when the model
 * publishes new state. The footer is removed once the list is empty, and the whole view becomes a
 * placeholder after the footer's toggle callback has reported false.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.common.formatting.humanFileSize

@Composable
internal fun ViewScope.FrontendToolCleanup(model: FrontendToolCleanupViewModel) {
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()
    val tools = state.tools
    // A non-null value is the tool waiting for confirmation and keeps the single-delete dialog
    // open, and setting it back to null closes the dialog.
    var confirmDeleteState: FrontendToolCleanupViewState.FrontendTool? by remember { mutableStateOf(null) }
    var confirmDeleteAllState: Boolean by remember { mutableStateOf(false) }
    // This starts as false when the list is empty, so the placeholder appears on the first
    // composition, and after that only onFooterToggle changes it.
    var footerAnimationResultState: Boolean by remember { mutableStateOf(tools.isNotEmpty()) }
    // The placeholder is shown only when there are no tools and the footer is no longer visible
    val noFrontendToolsState: Boolean by remember(tools.isEmpty(),
                                    footerAnimationResultState) {
        // This is recomputed only when emptiness or the footer result changes, and a non-empty
        // list always gives false whatever the footer last reported.
        mutableStateOf(tools.isEmpty() && footerAnimationResultState == false)
    }
    if (noFrontendToolsState) {
        NoContent(
            message = i18n.tr("No cached frontends of remote tools found"),
            modifier = Modifier.fillMaxSize())
        // Returning early also skips both dialogs, so any pending confirmation is not shown while
        // the placeholder is up.
        return
    }
    confirmDeleteState?.let { frontendTool ->
        Dialog(
            primaryButton = i18n.tr("Delete"),
            onPrimaryAction = remember(frontendTool, model) { { generator: EventGenerator ->
                Logger.info("Deleting frontend of ${frontendTool.nameWithVersion}")
                // The event generator is converted by toFusUIGenerator before it reaches the
                // model, and clearing the state afterwards dismisses the dialog.
                model.deleteFrontendTool(frontendTool, generator.toFusUIGenerator())
                confirmDeleteState = null
            } },
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = remember(frontendTool) { { _: EventGenerator ->
                Logger.debug("Canceled deletion of frontend of ${frontendTool.nameWithVersion}")
                confirmDeleteState = null
            } }) {
            // The {{nameAndVersion}} placeholder is filled from the pair that follows it, so a
            // tool such as "Foo 1.2" appears inside the translated sentence.
            Text(i18n.tr("Are you sure you want to delete frontend of {{nameAndVersion}}?",
                "nameAndVersion" to frontendTool.nameWithVersion))
        }
    }
    if (confirmDeleteAllState) {
        Dialog(
            primaryButton = i18n.tr("Delete"),
            onPrimaryAction = remember(tools, model) { { generator: EventGenerator ->
                val toolNames = tools.asSequence().map { it.nameWithVersion }.joinToString(", ")
                Logger.info("Deleting following frontends of remote tools $toolNames")
                // No list is passed to the model, so toolNames only serves logging and the model
                // decides what gets deleted.
                model.deleteAllFrontendTools(generator.toFusUIGenerator())
                confirmDeleteAllState = false
            } },
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = { _: EventGenerator ->
                Logger.debug("Canceled deletion of all frontends")
                confirmDeleteAllState = false
            }) {
            Text(i18n.tr("Are you sure you want to delete all frontends for remote tools?"))
        }
    }
    // Giving a null footer for an empty list removes the button, and the value reported through
    // onFooterToggle is what lets the placeholder take over.
    section.fill(
        footer = if (tools.isEmpty()) null else { {
            Button(
                text = i18n.tr("Delete all cached frontends of remote tools\u2026"),
                onClick = {
                    Logger.debug("Asking to confirm the deletion of all cached frontends")
                    confirmDeleteAllState = true
                })
        } },
        onFooterToggle = { result: Boolean -> footerAnimationResultState = result }) {
        VerticalZebra(spacing = 2.unit, modifier = Modifier.fillMaxWidth()) {
            // Each entry has a header row with the bold name and its delete button, followed by a
            // secondary line that shows size and recent use.
            tools.forEach { frontendTool ->
                VerticalZebra(spacing = 1.unit) {
                    HorizontalZebra(spacing = 1.unit, modifier = Modifier.fillMaxWidth()) {
                        // weight(1f) gives the name all the width the button does not use, which
                        // pushes the button to the row's end, and both sides are aligned on their
                        // text baseline.
                        Row(modifier = Modifier.weight(1f).alignByBaseline()) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start) {
                                Text(
                                    text = i18n.tr("Frontend of {{toolName}}",
                                    "toolName" to frontendTool.nameWithVersion),
                                    style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))
                            }
                        }

                        alignedByBaseline {
                            Button(
                                text = i18n.tr("Delete…"),
                                onClick = remember(frontendTool) { {
                                    Logger.debug("Asking to confirm the deletion of cached frontend of ${frontendTool.nameWithVersion}")
                                    // This only stores the tool, and the confirmation dialog above
                                    // opens on the next recomposition.
                                    confirmDeleteState = frontendTool
                                } })
                        }
                    }
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                        HorizontalZebra(spacing = 1.unit) {
                            // The byte count comes from the tool's totalSize and is formatted for
                            // display by humanFileSize.
                            val totalSize = humanFileSize(frontendTool.totalSize.bytes, 1)
                            val lastUsed = frontendTool.lastUsedAt
                            // When no last-use time is known only the size is shown, and otherwise
                            // the size and a relative time are joined in one translated string.
                            if (lastUsed == null) {
                                SecondaryText(
                                    text = totalSize)
                            } else {
                                val lastUsageDate = i18n.tr("{{totalSize}}  Last used: {{date}}",
                                        "totalSize" to totalSize,
                                        "date" to humanizedRelativeTime(lastUsed))
                                SecondaryText(
                                    text = lastUsageDate)
                            }
                        }
                    }
                }
            }
        }
    }
}
