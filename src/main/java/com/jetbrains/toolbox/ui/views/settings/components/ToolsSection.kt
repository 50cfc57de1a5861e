/*
 * Renders the Tools settings section: a collapsible header around a form of tool preferences and
 * disk-usage cleanup actions. ToolsSection passes the state and model to ToolsContent, along with
 * a callback that scrolls the section into view. ToolsContent reads every displayed value from
 * SettingsViewState.Tools and sends user changes to methods on SettingsViewModel.Tools. The only
 * state it keeps itself is whether the backup-removal confirmation dialog is open. Optional
 * preferences appear only when their state value is non-null, and each cleanup action is drawn by
 * the shared DiskUsageActionRow, which swaps between a loader and a link with its size and help
 * icon.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.HSpacer

/**
 * Wraps ToolsContent in a CollapsibleSection whose expansion is controlled by the caller through
 * expanded and onHeaderClick. The content lambda passes bringContentIntoView, called from inside
 * the section's content block, on to ToolsContent as bringIntoView, so that a field revealed later
 * can ask for the section to be scrolled into view.
 */
@Composable
fun ToolsSection(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    onHeaderClick: () -> Unit = {},
    expanded: Boolean
) {
    val i18n = localI18n.current

    CollapsibleSection(
        titleContent = { Text(i18n.tr("Tools")) },
        accessibleContent = i18n.tr("Tools"),
        onHeaderClick = onHeaderClick,
        expanded = expanded,
        content = { ToolsContent(state, model) { bringContentIntoView() } }
    )
}

@Composable
fun ToolsContent(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    bringIntoView: () -> Unit = {}
) {
    val i18n = localI18n.current
    // Each humanized size is wrapped in remember keyed on its source FileSize, so humanFileSize
    // runs again only when that size changes, not on every recomposition.
    @Suppress("DefaultLocale")
    val humanizedLeftoverDiskUsage = remember(state.diskUsage.leftoversSize) {
        humanFileSize(state.diskUsage.leftoversSize.bytes, 1)
    }
    @Suppress("DefaultLocale")
    val humanizedDownloadCache = remember(state.diskUsage.downloadCacheSize) {
        humanFileSize(state.diskUsage.downloadCacheSize.bytes, 1)
    }
    @Suppress("DefaultLocale")
    val humanizedBackupDiskUsage = remember(state.diskUsage.backupsSize) {
        humanFileSize(state.diskUsage.backupsSize.bytes, 1)
    }
    @Suppress("DefaultLocale")
    val humanizedFrontendToolsSize = remember(state.frontendToolsSize) {
        humanFileSize(state.frontendToolsSize.bytes, 1)
    }
    // Adds the four FileSize values with FileSize's plus operator and is keyed on all four, so a
    // change to any of them recomputes the sum. For example, 400,000 + 300,000 + 200,000 + 100,000
    // bytes gives 1,000,000 bytes, which just reaches the threshold of the Total row below.
    @Suppress("DefaultLocale")
    val totalDiskUsage = remember(
        state.diskUsage.leftoversSize,
        state.diskUsage.downloadCacheSize,
        state.diskUsage.backupsSize,
        state.frontendToolsSize
    ) {
        state.diskUsage.leftoversSize +
            state.diskUsage.downloadCacheSize +
            state.diskUsage.backupsSize +
            state.frontendToolsSize
    }
    @Suppress("DefaultLocale")
    val humanizedTotalDiskUsage = remember(totalDiskUsage) {
        humanFileSize(totalDiskUsage.bytes, 1)
    }
    // Needed to turn the start and end of defaultFieldPaddings into absolute values, so the rows
    // below can override only top and bottom while keeping the default horizontal padding in
    // either layout direction.
    val layoutDirection = LocalLayoutDirection.current

    // True while the previous-versions confirmation dialog is shown. Clicking the
    // previous-versions link sets it, and either dialog button clears it. Because it lives in
    // remember, it is lost whenever ToolsContent leaves composition.
    var dialogState by remember { mutableStateOf(false) }

    Column {
        // A null value hides the preference. When the value is locked, the switch is disabled and
        // the label gets a lock icon whose help content explains the restriction.
        state.updateAllAutomatically?.let {
            BooleanPreference(
                checked = it.value,
                enabled = !it.isLocked,
                onCheckedChange = model::onUpdateAllAutomaticallyChange,
                label = { labelModifier ->
                    val lockIcon = if (!it.isLocked) null else ContextHelpIcon(
                        image = GenericImageKeys.lock,
                        text = i18n.tr("More on the restricted status"),
                        onContextHelp = {
                            Text(localI18n.current.tr("More on the restricted status"))
                        }
                    )
                    TextWithContextHelp(
                        text = i18n.tr("Update all tools automatically"),
                        lockIconDescription = lockIcon?.text,
                        modifier = labelModifier,
                        lockContent = lockIcon?.onContextHelp,
                    )
                }
            )
        }
        // takeIf gives a null picker label when state.filePickerAvailable is false. The
        // placeholder shows the default location, and the entered path is checked by
        // model.validateInstallLocation.
        state.installLocation?.let {
            PathInput(
                path = it.value,
                onValueChange = model::onInstallLocationChange,
                filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
                label = i18n.tr("Tools installation location"),
                placeholder = it.defaultValue,
                validate = model::validateInstallLocation
            )
        }
        // Shown only when instantRollback is non-null. The Boolean itself drives the switch, and
        // changes go to the model.
        state.instantRollback?.let {
            BooleanPreference(
                checked = it,
                onCheckedChange = model::onInstantRollbackChange,
                label = { labelModifier ->
                    Text(
                        text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
                        modifier = labelModifier
                    )
                }
            )
        }
        // Uses the overload of BooleanPreference that takes a plain label string rather than a
        // label composable.
        state.createStartMenuShortcuts?.let {
            BooleanPreference(
                label = i18n.tr("Create Start Menu shortcuts"),
                checked = it,
                onCheckedChange = model::onCreateStartMenuShortcutsChange
            )
        }
        // The label carries a help icon explaining what file association does. Like the other
        // toggles, it is hidden when the state value is null.
        state.createFileAssociations?.let {
            BooleanPreference(
                checked = it,
                onCheckedChange = model::onCreateFileAssociationChange,
                label = { labelModifier ->
                    TextWithContextHelp(
                        text = i18n.tr("Associate files with tools"),
                        helpIconDescription = "",
                        modifier = labelModifier,
                        helpContent = {
                            Text(i18n.tr("Add the Toolbox App tools that support opening files as an option to the Open With menu in File Explorer"))
                        }
                    )
                }
            )
        }
        // Shown only when both the toggle and the launchers location are provided
        val generateShellScripts = state.generateShellScripts
        val shellLaunchersLocation = state.shellLaunchersLocation
        // Both values are copied into locals so this null check smart-casts them to non-null
        // inside the block. If either one is null, the shell-scripts toggle and its path field are
        // both left out.
        if (generateShellScripts != null && shellLaunchersLocation != null) {
            // Marked highlightable with FormFields.ShellScripts so that this toggle and its path
            // field can be highlighted together as one target.
            Column(
                modifier = Modifier.highlightable(
                    target = FormFields.ShellScripts
                )
            ) {
                BooleanPreference(
                    label = i18n.tr("Generate shell scripts"),
                    checked = generateShellScripts,
                    onCheckedChange = model::onGenerateShellScriptsChange
                )
                // The path field expands and shrinks vertically with the toggle. Once the expand
                // animation finishes, bringIntoView is called so the newly shown field is scrolled
                // into view; nothing is called after the field hides.
                FadeInOut(
                    visible = generateShellScripts,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition,
                    onAnimationEnd = { visible ->
                        if (visible) {
                            bringIntoView()
                        }
                    }
                ) {
                    PathInput(
                        path = shellLaunchersLocation.value,
                        onValueChange = model::onShellLaunchersLocationChange,
                        filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
                        label = i18n.tr("Shell scripts location"),
                        placeholder = shellLaunchersLocation.defaultValue,
                        description = i18n.tr("Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"),
                        validate = model::validateShellScriptsLocation
                    )
                }
            }
        }
        // Groups every disk-usage row under the FormFields.DiskUsage highlight target, so all of
        // them are highlighted as one block.
        Column(
            modifier = Modifier.highlightable(
                target = FormFields.DiskUsage
            )
        ) {
            // The leftovers row is the first row in this group, so it uses a top padding of 1.unit
            // where the later rows use 0.5.unit.
            FadeInOut(visible = state.diskUsage.hasLeftovers) {
                Field(
                    content = {
                        DiskUsageActionRow(
                            linkText = i18n.tr("Clean up leftover tool directories…"),
                            onClick = model::navigateToLeftoverIDEDirectories,
                            helpTitle = i18n.tr("More on leftover tools directories"),
                            helpText = i18n.tr("Leftover directories were used by older versions of tools previously installed on your computer to store version-specific settings and caches. They have not been modified for more than a month. Deleting them can free up some space."),
                            sizeText = humanizedLeftoverDiskUsage
                        )
                    },
                    fieldPadding = PaddingValues(
                        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 1.unit,
                        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 0.5.unit
                    )
                )
            }
            // Shown only while state.hasFrontendTools is true. Its link goes to a separate cleanup
            // screen instead of deleting anything directly.
            FadeInOut(
                visible = state.hasFrontendTools
            ) {
                Field(
                    content = {
                        DiskUsageActionRow(
                            linkText = i18n.tr("Clean up cached frontends of remote tools…"),
                            onClick = model::navigateToFrontendToolsCleanup,
                            helpTitle = i18n.tr("More on cached frontends cleanup"),
                            helpText = i18n.tr("Locally cached frontends of the remote tools or collaborative sessions in Code With Me. Deleting them can free up some space."),
                            sizeText = humanizedFrontendToolsSize
                        )
                    },
                    fieldPadding = PaddingValues(
                        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 1.unit,
                        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 0.5.unit
                    )
                )
            }
            // Cleans the cache straight away with no confirmation. The loading flag follows
            // cleaningDownloadCache, so the row shows the loader while the cleanup runs and the
            // link again once the flag clears.
            FadeInOut(
                visible = !state.diskUsage.isDownloadCacheEmpty
            ) {
                Field(
                    content = {
                        DiskUsageActionRow(
                            linkText = i18n.tr("Clean up download cache"),
                            onClick = model::cleanDownloadCache,
                            helpTitle = i18n.tr("More on the download cache"),
                            helpText = i18n.tr("The download cache is used to store installation files, reducing the time required for installing, rolling back, or downgrading tools. Deleting them can free up some space."),
                            loading = state.diskUsage.cleaningDownloadCache,
                            sizeText = humanizedDownloadCache
                        )
                    },
                    fieldPadding = PaddingValues(
                        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 0.5.unit,
                        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 0.5.unit
                    )
                )
            }
            // Either button closes the dialog. Remove closes it first and then calls
            // model.cleanBackups, so the previous-versions row below shows its loader while
            // removingPreviousVersions is true.
            if (dialogState) {
                Dialog(
                    primaryButton = i18n.tr("Remove"),
                    onPrimaryAction = {
                        dialogState = false
                        model.cleanBackups()
                    },
                    dismissButton = i18n.tr("Cancel"),
                    onDismissAction = { dialogState = false }
                ) {
                    Text(i18n.tr("Are you sure you want to remove previous versions of the tools?"))
                }
            }
            // Shown only when the backups take a non-zero number of bytes. Its link opens the
            // confirmation dialog rather than removing anything itself.
            FadeInOut(
                visible = state.diskUsage.backupsSize.bytes != 0L
            ) {
                Field(
                    content = {
                        DiskUsageActionRow(
                            linkText = i18n.tr("Clean up previous versions…"),
                            onClick = { dialogState = true },
                            helpTitle = i18n.tr("More on previous versions"),
                            helpText = i18n.tr("Previous versions of tools are kept on disk to enable instant rollback. Deleting them can free up some space."),
                            loading = state.diskUsage.removingPreviousVersions,
                            sizeText = humanizedBackupDiskUsage
                        )
                    },
                    fieldPadding = PaddingValues(
                        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 0.5.unit,
                        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 0.5.unit
                    )
                )
            }
            // The Total row appears only when the summed size is at least 1,000,000 bytes. A total
            // of 999,999 bytes keeps it hidden, and a total of exactly 1,000,000 bytes shows it.
            FadeInOut(
                visible = totalDiskUsage >= FileSize(1_000_000L)
            ) {
                Field(
                    content = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(i18n.tr("Total:"))
                            HSpacer(0.75.unit)
                            SecondaryText(humanizedTotalDiskUsage, style = MaterialTheme.typography.body1)
                        }
                    },
                    fieldPadding = PaddingValues(
                        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 0.5.unit,
                        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 0.5.unit
                    )
                )
            }
            // A null notificationsEnabled hides both the notification toggle and its threshold.
            // The threshold field fades with the toggle's current value.
            state.diskUsage.notificationsEnabled?.let { enabled ->
                Column(modifier = Modifier.fillMaxWidth()) {
                    BooleanPreference(
                        checked = enabled,
                        onCheckedChange = model::onDiskUsageNotificationsEnabledChange,
                        label = { labelModifier ->
                            Text(
                                text = i18n.tr("Notify me when removable Toolbox data exceeds threshold"),
                                modifier = labelModifier
                            )
                        }
                    )
                    FadeInOut(visible = enabled) {
                        // The threshold field is drawn only when a threshold is set. If it is
                        // null, the area stays empty even while notifications are enabled.
                        state.diskUsage.notificationThresholdBytes?.let { currentThreshold ->
                            Field(
                                content = {
                                    Text(i18n.tr("Threshold:"))
                                },
                                control = {
                                    val presets =
                                        if (currentThreshold in DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES) {
                                            DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
                                        } else {
                                            // When the current threshold is not one of the
                                            // presets, it is put in front of all of them so the
                                            // Select always has an item matching selected. For
                                            // example, a threshold of 1,234,567 bytes not in the
                                            // presets becomes the first item, followed by every
                                            // preset in its original order.
                                            listOf(
                                                currentThreshold,
                                                *DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES.toTypedArray(),
                                            )
                                        }
                                    Select(
                                        items = presets.map { bytes ->
                                            SelectItem(
                                                label = humanFileSize(bytes),
                                                value = bytes
                                            )
                                        },
                                        selected = currentThreshold,
                                        onChange = model::onDiskUsageNotificationThresholdChange
                                    )
                                },
                                fieldPadding = PaddingValues(
                                    start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                                    top = 0.5.unit,
                                    end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                                    bottom = 0.5.unit
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one cleanup row. The loader and the link row are placed in the same Box and cross-fade on
 * loading, so they occupy the same spot. The minimum height of 3.unit keeps the row from
 * collapsing while one fades out and the other fades in.
 */
@Composable
private fun DiskUsageActionRow(
    linkText: String,
    onClick: () -> Unit,
    helpTitle: String,
    helpText: String,
    loading: Boolean = false,
    sizeText: String? = null
) {
    val i18n = localI18n.current
    Box(
        modifier = Modifier.heightIn(min = 3.unit),
        contentAlignment = Alignment.CenterStart
    ) {
        // While loading is true, the link is replaced with a loader labelled Removing…, so it
        // cannot be clicked again during the operation.
        FastFadeInOut(visible = loading) {
            Loader(
                content = { SecondaryText(i18n.tr("Removing…")) }
            )
        }
        FastFadeInOut(
            visible = !loading
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Link(
                    text = linkText,
                    onClick = onClick
                )
                // The size appears next to the link only when sizeText is non-null. All callers in
                // this section pass one, but the parameter defaults to null.
                if (sizeText != null) {
                    HSpacer(0.75.unit)
                    SecondaryText(sizeText, style = MaterialTheme.typography.body1)
                }
                HSpacer(1.unit)
                // The help icon uses helpTitle as its accessible description and shows helpText
                // when opened.
                ContextHelp(
                    contentDescription = helpTitle,
                    helpContent = { Text(helpText) }
                )
            }
        }
    }
}
