/*
 * Renders a vertical list of tool versions, where each entry shows its version, release date or
 * build number, an Install button or "Installed" label, and an actions menu. While an action runs,
 * the entry also shows a status line, a Cancel link and a progress bar. ToolVersionsGrid binds the
 * shared callbacks to each version and hands them to GridItem. GridItem treats a version as busy
 * whenever it has a progress view model. GridMenu builds the menu entries from the version's flags
 * and enterprise settings, logging a usage event before it installs or navigates. GridItem owns
 * the menu's expanded MutableState and passes it to GridMenu, so right-clicking the row opens the
 * same menu as the dropdown.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Lays out one GridItem per version in list order, giving each item callbacks that already carry
 * its version.
 */
@Composable
fun ToolVersionsGrid(toolVersions: List<ToolVersionUiState>, isRemote: Boolean, onItemCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit, onItemInstall: (ToolVersionUiState, FusEnums.UIGenerator, Boolean) -> Unit) {
    // Resets any inherited content alpha to full opacity, so the rows are not dimmed by an
    // enclosing provider.
    CompositionLocalProvider(LocalContentAlpha.provides(1f)) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // No key() wraps the items, so state remembered inside GridItem follows the slot
            // position rather than the version.
            for (toolVersion in toolVersions) {
                // Keyed on both the callback and the version, so GridItem gets the same lambda
                // instance across recompositions until either input changes.
                val onCancel = remember(onItemCancel, toolVersion) {
                    { generator: FusEnums.UIGenerator -> onItemCancel(toolVersion, generator) }
                }
                val onInstall = remember(onItemInstall, toolVersion) {
                    { generator: FusEnums.UIGenerator, unmanaged: Boolean -> onItemInstall(toolVersion, generator, unmanaged) }
                }
                GridItem(toolVersion, isRemote, onCancel, onInstall)
            }
        }
    }
}

/**
 * Draws one version as three stacked rows: version/date/button/menu, then build number or status
 * with Cancel, then a progress bar or blank spacer.
 */
@Composable
private fun GridItem(toolVersion: ToolVersionUiState, isRemote: Boolean, onItemCancel: (FusEnums.UIGenerator) -> Unit = {}, onItemInstall: (generator: FusEnums.UIGenerator, unmanaged: Boolean) -> Unit = {_, _ -> }) {
    val i18n = LocalI18n.current
    // A version counts as installed only while idle. For example, an installed version with a
    // running action gets alreadyInstalled = false, which hides the "Installed" label and disables
    // the button.
    val isIdle = toolVersion.actionProgressViewModel == null
    val alreadyInstalled = isIdle && toolVersion.isInstalled
    val buildNumber = toolVersion.buildNumber
    val status = toolVersion.displayFullStatusFlow
    val actionProgress = toolVersion.actionProgressViewModel
    // Set and cleared by the hover callbacks below and read to choose the row background.
    val hoveredState = remember {
        mutableStateOf(false)
    }
    val contextMenuExpandedState = remember {
        mutableStateOf(false)
    }
    // Right-click only opens the menu; GridMenu receives the same state, so its dropdown reflects
    // this change.
    val onSecondaryClickState = remember {
        { contextMenuExpandedState.value = true }
    }
    val  secondaryClickModifier = Modifier.onSecondaryClick(onClick = onSecondaryClickState)
    val  hoverModifier = secondaryClickModifier.hoverable({ hoveredState.value = true }, { hoveredState.value = false })
    val  bg = if (hoveredState.value) CrystalPalette.General.hover.current else Color.Transparent
    val rowModifier = hoverModifier.background(bg, RoundedCornerShape(1.unit)).fillMaxWidth()

    Column(rowModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            VSpacer(1.unit)
            Row(modifier = Modifier
                .defaultMinSize(minHeight = 3.unit)
                .padding(start = 2.unit, end = 0.5.unit)
                .fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the version text take the leftover width, pushing the date,
                // button and menu to the right edge.
                Text(toolVersion.version, modifier = Modifier.alignByBaseline()
                    .padding(end = 0.25.unit)
                    .weight(1f), fontWeight = FontWeight.Medium)
                // The release date appears only while idle, in a fixed 12-unit column, so dates
                // line up across rows.
                if (isIdle) {
                    toolVersion.buildReleased?.let { releaseDate ->
                        SecondaryText(i18n.trd(releaseDate), modifier = Modifier.alignByBaseline()
                            .width(12.unit), style = MaterialTheme.typography.body2)
                    }
                }
                alignedByBaseline {
                    Box(contentAlignment = Alignment.Center) {
                        // Install is enabled only for an idle version that is not installed; the
                        // test tag is attached only in that case.
                        val isEnabled = isIdle && !alreadyInstalled
                        // Always reports a mouse-generated, managed install (unmanaged = false).
                        Button(onClick = remember(onItemInstall) {
                            { onItemInstall(FusEnums.UIGenerator.MOUSE, false) }
                        }, enabled = isEnabled,
                            text = i18n.tr("Install"),
                            // A disabled button stays in the layout but is fully transparent
                            modifier = if (isEnabled) Modifier.alpha(1f).testTag("button ${buildNumber}") else Modifier.alpha(0f)
                        )
                        // The label shares the Box with the invisible button and is centred over
                        // it, so it takes the button's place without shifting the layout.
                        if (alreadyInstalled) {
                            SecondaryText(i18n.trc("Label indicating the version is already installed", "Installed"), style = MaterialTheme.typography.body2)
                        }
                    }
                    HSpacer(0.5.unit)
                    // Receives the row's expanded state, which ties the right-click handler to
                    // this menu.
                    GridMenu(toolVersion, isRemote, contextMenuExpandedState, onItemInstall)
                }
            }
        VSpacer(0.5.dp)
        Row(modifier = Modifier.defaultMinSize(minHeight = 2.unit)
            .padding(horizontal = 2.unit)
            .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // An idle version shows its build number; a busy one shows the live status text
                // and a Cancel link instead.
                if (isIdle) {
                    SecondaryText(buildNumber.value)
                } else {
                    if (status != null) {
                        // Collection starts only when a status flow exists, and the text is cut to
                        // one ellipsized line so the Cancel link stays visible.
                        val statusText by status.collectAsState()
                        SecondaryText(
                            statusText,
                            modifier = Modifier.padding(end = 0.5.unit).weight(1f),
                            overflow = TextOverflow.Ellipsis, maxLines = 1
                        )
                    }
                    actionProgress?.let {
                        val processProgress by it.state.collectAsState()
                        // The link is disabled once cancellation has started or if the action
                        // cannot be cancelled, which blocks repeated cancel requests.
                        Link(i18n.tr("Cancel"), enabled = processProgress.isCancellable && !processProgress.isCanceled, onClick = remember(it, onItemCancel) {
                            {
                                // The progress view model is cancelled with a localized message
                                // before the caller is told about it.
                                it.cancel(trl("Cancelling\u2026"))
                                onItemCancel(FusEnums.UIGenerator.MOUSE)
                            }
                        })
                    }
                }
            }
        }
        // The idle spacer matches the 2-unit height of the progress row, so an item keeps the same
        // height when it switches between idle and busy.
        if (isIdle) {
            VSpacer(2.unit)
        } else {
            Row(modifier = Modifier.height(2.unit)
                .padding(horizontal = 2.unit)
                .fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A corner radius of 1.5dp is half of the 3dp bar height, which gives the bar
                // fully rounded ends.
                val renderModifier = Modifier.padding(top = 0.5.unit).height(3.dp).clip(RoundedCornerShape(1.5.dp)).fillMaxWidth()
                // Reached only when the version is not idle, so actionProgress is non-null here.
                RenderProgress(actionProgress, renderModifier)
            }
        }
    }
}

/**
 * Collects the applicable actions for a version into a list and shows them in an ItemMenu bound to
 * the row's expanded state.
 */
@Composable
private fun GridMenu(toolVersion: ToolVersionUiState, isRemote: Boolean, contextExpandedState: MutableState<Boolean>, onItemInstall: (generator: FusEnums.UIGenerator, unmanaged: Boolean) -> Unit) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val enterpriseSettingsProvider = LocalEnterpriseToolboxSettingsProvider.current
    // Collected as state, so a change to the enterprise settings recomposes the menu and can add
    // or remove the unmanaged entry.
    val settings by enterpriseSettingsProvider.settings.collectAsState()
    val currentWindowId = LocalWindowId.current.name
    val menuItems: MutableList<MenuItem> = mutableListOf()
    val remoteDevId = LocalRemoteEnvironmentId.current
    // Logs the open event with the tool and build, then navigates to that distribution's What's
    // New screen, passing the remote environment id.
    if (toolVersion.isWhatsNewAvailable) {
        menuItems.add(MenuItem(i18n.tr("What's new"), onClick = remember(statisticsManager, toolVersion, navigator, remoteDevId) {
            {
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    source = FusEnums.UISource.TOOL_VERSIONS
                    tool = toolVersion.toolId
                    build = toolVersion.buildNumber
                }
                navigator.navigate(Screen.WhatsNewInAvailableTool(toolVersion.distributionId, toolVersion.toolName, remoteDevId))
            }
        }))
    }
    // Offered only for installed versions; it logs the event and then requests another managed
    // install.
    if (toolVersion.isInstalled) {
        menuItems.add(MenuItem(i18n.tr("Install one more instance"), onClick = {
            val distributionId = toolVersion.distributionId
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
                generator = FusEnums.UIGenerator.MOUSE
                tool = distributionId.toolId
                build = distributionId.buildNumber
                source = FusEnums.UISource.OTHER_VERSIONS
                windowId = currentWindowId
            }
            onItemInstall(FusEnums.UIGenerator.MOUSE, false)
        }))
    }
    // A missing settings object or an unset flag both count as not allowed.
    val allowed = settings?.allowUnmanagedIdeInstallation?.value ?: false
    // The unmanaged option is never offered when the grid shows a remote environment.
    if (allowed && !isRemote) {
        menuItems.add(MenuItem(i18n.tr("Install an unmanaged instance"), onClick = remember(toolVersion, statisticsManager, onItemInstall, currentWindowId) {
            {
                val distributionId = toolVersion.distributionId
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = distributionId.toolId
                    build = distributionId.buildNumber
                    source = FusEnums.UISource.OTHER_VERSIONS
                    windowId = currentWindowId
                }
                // The only path that passes unmanaged = true to the install callback.
                onItemInstall(FusEnums.UIGenerator.MOUSE, true)
            }
        }))
    }
    // The menu is disabled when no entries apply, for example on a remote grid for a version that
    // is not installed and has no What's New.
    ItemMenu(i18n.tr("Actions"), menuItems, enabled = !menuItems.isEmpty(), expanded = contextExpandedState, anchorModifier = Modifier.testTag("Tool version dropdown"))
}
