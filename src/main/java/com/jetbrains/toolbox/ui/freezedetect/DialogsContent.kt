/*
 * Builds and shows the dialog that reports a tool has stopped responding, and keeps two of the
 * user's choices for later dialogs. showFreezeDialog sizes the window from the stored expanded
 * flag and opens it through the window manager. It then composes FrozenToolDialogContent, which
 * fills ToolProblemScaffold with a collapsible details panel and a row of action buttons. The
 * caller owns the attach-diagnostics state and the dialog owns the expanded state. Each change to
 * either restarts a LaunchedEffect that writes the new value back into the dialog properties
 * inside the rhizome coroutine context.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.kernel.change
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.localRhizomeContext
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowGrowPolicy

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Returns the window entity created by showDialog. The caller's action lambdas are handed to the
 * buttons and links unchanged, so each runs as given when its control is clicked. Only Close has a
 * step added here: it deletes the window descriptor.
 */
suspend fun ComposeWindowManager.showFreezeDialog(
    dialogProperties: FreezeReportDialogProperties,
    toolIcon: Image?,
    toolName: String,
    toolVersion: String,
    buildNumber: String,
    pid: String,
    attachDiagnosticsState: MutableState<Boolean>,
    submitReportAction: () -> Unit,
    restartAction: () -> Unit,
    forceQuitAction: () -> Unit,
    showLogsAction: () -> Unit,
    collectThreadDumpAction: () -> Unit,
    navigateToSettingsAction: () -> Unit,
): WindowEntity {
    // The starting height follows the stored expanded flag. 410 dp leaves room for the open
    // details panel, while 235 dp fits the header, the collapsed section and the action row. The
    // width is 550 dp either way.
    val windowSize = if (dialogProperties.infoExpanded) {
        DpSize(550.dp, 410.dp)
    } else {
        DpSize(550.dp, 235.dp)
    }
    // closeOnFocusLost is false, so moving focus to another window, such as the logs this dialog
    // can open, does not close it.
    return showDialog(
        null,
        windowSize,
        WindowGrowPolicy.Vertical,
        Alignment.TopCenter,
        title = "Tool problem detected",
        closeOnFocusLost = false,
    ) { descriptor ->
        val infoExpanded = remember { mutableStateOf(dialogProperties.infoExpanded) }
        // Read here during composition because a CompositionLocal can only be read there. The two
        // effects below need this context to run their writes.
        val rhizomeContext = localRhizomeContext.current

        // Keyed on the checkbox value, so every toggle restarts the effect and saves the new
        // value. The first composition also saves the current value once. A pending write is
        // cancelled when a newer toggle arrives.
        LaunchedEffect(attachDiagnosticsState.value) {
            syncAttachDiagnostics(rhizomeContext, dialogProperties, attachDiagnosticsState)
        }

        // Same pattern as above, for the expanded flag. The state is seeded from the stored
        // properties inside remember, so recomposition does not reset it to the stored value.
        LaunchedEffect(infoExpanded.value) {
            syncInfoExpanded(rhizomeContext, dialogProperties, infoExpanded)
        }

        // Wraps the whole content so a drag anywhere on the dialog moves the window. Selectable
        // text opts out through NonDraggableSelectionContainer.
        WindowDraggableArea {
            // Close removes the dialog's descriptor through a database change. Restart and Force
            // Quit get no such step, so whether the dialog goes away after them depends on the
            // caller's lambdas.
            val closeAction = changeDatabase { delete(descriptor) }
            FrozenToolDialogContent(
                toolIcon = toolIcon,
                toolName = toolName,
                toolVersion = toolVersion,
                buildNumber = buildNumber,
                pid = pid,
                attachDiagnostics = attachDiagnosticsState,
                infoExpanded = infoExpanded,
                onSubmitReport = submitReportAction,
                onRestart = restartAction,
                onForceQuit = forceQuitAction,
                onClose = closeAction,
                onShowLogs = showLogsAction,
                onCollectThreadDump = collectThreadDumpAction,
                onSettings = navigateToSettingsAction,
            )
        }
    }
}

/**
 * Maps the caller's data onto the scaffold. Clicking the section header flips infoExpanded, which
 * triggers the sync effect in showFreezeDialog, so the next dialog opens the same way.
 */
@Composable
private fun FrozenToolDialogContent(
    toolIcon: Image?,
    toolName: String,
    toolVersion: String,
    buildNumber: String,
    pid: String,
    attachDiagnostics: MutableState<Boolean>,
    infoExpanded: MutableState<Boolean>,
    onSubmitReport: () -> Unit,
    onRestart: () -> Unit,
    onForceQuit: () -> Unit,
    onClose: () -> Unit,
    onShowLogs: () -> Unit,
    onCollectThreadDump: () -> Unit,
    onSettings: () -> Unit,
) {
    val i18n = localI18n.current
    // The Warning badge is drawn only when an icon is present, because ToolInfoPanel wraps the
    // icon in the badge.
    ToolProblemScaffold(
        icon = toolIcon,
        problemText = i18n.tr("{{toolName}} not responding", "toolName" to toolName),
        version = toolVersion,
        badge = Badge.Warning,
        onSettings = onSettings,
        content = {
            val sectionTitle = i18n.tr("See details and report")
            CollapsibleSection(
                titleContent = { Text(sectionTitle) },
                accessibleContent = sectionTitle,
                expanded = infoExpanded.value,
                onHeaderClick = { infoExpanded.value = !infoExpanded.value },
            ) {
                FrozenDetailsPanel(
                    buildNumber = buildNumber,
                    pid = pid,
                    attachDiagnostics = attachDiagnostics,
                    onSubmitReport = onSubmitReport,
                    onShowLogs = onShowLogs,
                    onCollectThreadDump = onCollectThreadDump,
                )
            }
        },
        actions = {
            Button(i18n.tr("Restart"), onClick = onRestart, primary = true)
            Button(i18n.tr("Force Quit"), onClick = onForceQuit)
            Button(i18n.tr("Close"), onClick = onClose)
        },
    )
}

/**
 * Puts the header panel above an island that holds the content, a separator and the action row.
 */
@Composable
private fun ToolProblemScaffold(
    icon: Image?,
    problemText: String,
    version: String,
    badge: Badge,
    onSettings: () -> Unit,
    content: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    val i18n = localI18n.current
    Column(
        modifier = Modifier.background(CrystalPalette.General.windowBackground.current).padding(1.unit)
    ) {
        ToolInfoPanel(icon, problemText, version, badge)
        Island(paddingValues = PaddingValues(2.unit, 22.dp)) {
            Column {
                content()
                ViewSeparator()
                SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
                    actions()
                    // The weighted spacer takes all leftover width, so the settings button sits at
                    // the right edge however many action buttons come before it.
                    Spacer(modifier = Modifier.weight(1f))
                    // The tooltip appears at the cursor point, anchored top-start and shifted half
                    // a unit up and left.
                    TooltipArea(
                        text = i18n.tr("Settings"),
                        tooltipPlacement = TooltipPlacement.CursorPoint(
                            alignment = Alignment.TopStart,
                            offset = DpOffset((-0.5).unit, (-0.5).unit),
                        ),
                    ) {
                        IconButton(
                            icon = GenericImageKeys.settings,
                            onClick = onSettings,
                        )
                    }
                }
            }
        }
    }
}

/**
 * With a null icon, both the badge and the spacer after it are skipped. The text then starts at
 * the panel's left padding and no warning badge shows.
 */
@Composable
private fun ToolInfoPanel(
    icon: Image?,
    problemText: String,
    version: String,
    badge: Badge,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.padding(1.5.unit, 2.unit), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            WithBadge(badge) {
                Image(icon.uiImage, modifier = Modifier.size(48.dp))
            }
            HSpacer(2.unit)
        }
        // weight(1f) gives the text column the rest of the row after the icon, so the title is
        // measured against that width.
        SpacedColumn(1.unit, modifier = Modifier.weight(1f)) {
            Text(problemText, style = MaterialTheme.typography.h2.copy(fontWeight = FontWeight.SemiBold))
            // The version can be selected and copied, and dragging across it selects text instead
            // of moving the window.
            NonDraggableSelectionContainer {
                Text(
                    version,
                    style = MaterialTheme.typography.subtitle1,
                    color = CrystalPalette.General.secondaryText.current,
                )
            }
        }
    }
}

/**
 * Stacks the submit controls, the consent notice and a row with the build number, PID and
 * troubleshooting links.
 */
@Composable
private fun FrozenDetailsPanel(
    buildNumber: String,
    pid: String,
    attachDiagnostics: MutableState<Boolean>,
    onSubmitReport: () -> Unit,
    onShowLogs: () -> Unit,
    onCollectThreadDump: () -> Unit,
) {
    val i18n = localI18n.current
    SpacedColumn(2.unit) {
        SpacedRow(1.5.unit, verticalAlignment = Alignment.CenterVertically) {
            Button(i18n.tr("Submit Report…"), onClick = onSubmitReport)
            // The checkbox writes straight into the caller-owned state. That redraws the checkbox,
            // starts the save effect and gives the submit action the current choice through the
            // same state.
            Checkbox(
                label = i18n.tr("Attach diagnostic data"),
                checked = attachDiagnostics.value,
                onCheckedChange = { attachDiagnostics.value = it },
            )
        }
        // The whole paragraph goes to tr as one source string. Under gettext-style lookup,
        // changing any of its wording needs matching translation entries.
        Text(
            i18n.tr("By clicking \"Submit Report…\" you agree to send the logs of IntelliJ IDEA to facilitate communication with JetBrains technical support. Logs may contain private info such as system info and info about the projects opened in the IDE. If it is not possible to upload logs automatically, you can still send a separate, editable log as an attachment. If you do not send a log, we may be unable to help you with your issue."),
            style = MaterialTheme.typography.body2,
        )
        SpacedRow(2.unit, verticalAlignment = Alignment.CenterVertically) {
            NonDraggableSelectionContainer {
                // The build number and PID each get their own selection container, so either can
                // be copied on its own.
                Text(i18n.tr("Build #{{buildNumber}}", "buildNumber" to buildNumber), style = MaterialTheme.typography.body2)
            }
            NonDraggableSelectionContainer {
                Text(i18n.tr("PID: {{pid}}", "pid" to pid), style = MaterialTheme.typography.body2)
            }
            // This spacer pushes the two links to the right end of the identifier row.
            Spacer(modifier = Modifier.weight(1f))
            Link(i18n.tr("Show logs"), onClick = onShowLogs)
            Link(i18n.tr("Collect thread dump"), onClick = onCollectThreadDump)
        }
    }
}

/**
 * The caller's modifier is chained after the drag handler, so the drag blocking always comes
 * first.
 */
@Composable
private fun NonDraggableSelectionContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // pointerInput is keyed on Unit, so the handler is installed once and not restarted when the
    // content recomposes.
    SelectionContainer(
        modifier = Modifier.pointerInput(Unit) {
            // Keeps drags over the selectable text from moving the window
            detectDragGestures { change, _ -> change.consume() }
        }.then(modifier),
        content = content,
    )
}

/**
 * Saves the checkbox so the next freeze dialog starts with the same choice.
 */
private suspend fun syncAttachDiagnostics(
    rhizomeContext: CoroutineContext,
    dialogProperties: FreezeReportDialogProperties,
    attachDiagnostics: MutableState<Boolean>,
) = withContext(rhizomeContext) { change { dialogProperties.updateAttachDiagnostics(attachDiagnostics.value) } }

/**
 * Saves the details section's state so the next freeze dialog opens the same way.
 */
private suspend fun syncInfoExpanded(
    rhizomeContext: CoroutineContext,
    dialogProperties: FreezeReportDialogProperties,
    infoExpanded: MutableState<Boolean>,
) = withContext(rhizomeContext) { change { dialogProperties.updateInfoExpanded(infoExpanded.value) } }
