/*
 * Defines two clickable links that lead to a "what's new" screen: one for an installed tool and
 * one for the application itself. Each link builds a translated label from the view state and the
 * current i18n instance. On click, each link logs an OPEN event by mouse to the usage statistics
 * logger and then asks the current navigator for the matching screen. The tool link can point at
 * either the installed version or a pending update, and the label, the logged build and the screen
 * arguments all follow that same choice.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Link

@Composable
fun WhatsNewInToolLink(
    state: InstalledToolViewState.WhatsNewInToolViewState,
    sourceForFUS: FusEnums.UISource,
    modifier: Modifier = Modifier,
    displayForUpdate: Boolean = true,
    displayVersion: Boolean = true,
    distinguishBuilds: Boolean = false
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // The pending update is only taken into account when the link is shown for an update
    val updateItem = if (displayForUpdate) state.update else null

    // The version or build appears in the visible label only when an update is shown and
    // displayVersion is true; otherwise the label is the plain "What's new". The build number
    // replaces the version name only when the update keeps the installed version name and
    // distinguishBuilds is true, for example installed "1.2" with update "1.2", so that two builds
    // of one version can be told apart.
    val linkHeader = when {
        updateItem != null && displayVersion ->
            if (state.version == updateItem.distributionId.versionName && distinguishBuilds) i18n.tr(
                "What's new in build {{build}}",
                "build" to updateItem.distributionId.buildNumber.value
            )
            else i18n.tr("What's new in {{version}}", "version" to updateItem.distributionId.versionName)

        else -> i18n.tr("What's new")
    }

    // The accessible name always includes the tool name and ignores displayVersion. Its version or
    // build values pass through accessibleVersion before they are inserted.
    val linkAccessibleName =
        when {
            updateItem == null -> {
                i18n.tr("What's new in {{toolName}}", "toolName" to state.toolName)
            }

            state.version == updateItem.distributionId.versionName && distinguishBuilds -> {
                i18n.tr(
                    "What's new in {{toolName}} build {{build}}",
                    "toolName" to state.toolName,
                    "build" to accessibleVersion(updateItem.distributionId.buildNumber.value)
                )
            }

            else -> {
                i18n.tr(
                    "What's new in {{toolName}} {{version}}",
                    "toolName" to state.toolName,
                    "version" to accessibleVersion(updateItem.distributionId.versionName)
                )
            }
        }

    val remDevId = LocalRemoteEnvironmentId.current

    // Setting the semantics text gives assistive technologies the fuller accessible name while the
    // short header stays visible.
    Link(linkHeader, modifier.semantics { text = AnnotatedString(linkAccessibleName) }, onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            source = sourceForFUS
            // The logged build is the update's build when an update is shown, and the installed
            // build otherwise. The navigation arguments below make the same choice for the
            // version, the build and displayForUpdate.
            withTool(state.toolId, updateItem?.distributionId?.buildNumber ?: state.build)
        }
        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                toolName = state.toolName,
                toolVersion = if (updateItem != null) updateItem.distributionId.versionName else state.version,
                toolBuildNumber = if (updateItem != null) updateItem.distributionId.buildNumber else state.build,
                channelId = state.channelId,
                displayForUpdate = updateItem != null,
                devEnvironmentId = remDevId
            )
        )
    })
}

/**
 * The label always shows the available update's version. The event source is fixed to
 * TOOLBOX_SETTINGS, and the target screen takes no arguments.
 */
@Composable
fun WhatsNewInAppLink(availableUpdate: SelfUpdateViewState) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    Link(i18n.tr("What's new in {{version}}", "version" to availableUpdate.version), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            withSelf(availableUpdate.version)
            source = FusEnums.UISource.TOOLBOX_SETTINGS
        }
        navigator.navigate(Screen.WhatsNewInApp)
    })
}
