package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Displays the version string of an installed tool. When an update is available
 * this shows `currentVersion -> newVersion`; the new version is a link that opens
 * the "What's New" screen when release notes are available.
 */
@Composable
fun ToolCardVersionRow(
    entity: InstalledToolEntity,
    toolUpdate: ToolUpdateEntity?,
    launchRequest: ToolLaunchRequestEntity?,
) {
    val localize = localI18n.current
    val updateInfo = toolUpdate?.updateInfo

    // Past this check toolUpdate is known to be non-null, which is why toolUpdate.whatsNew is read
    // below without a null check.
    if (updateInfo == null) {
        // No update: render plain version text (with an "Opening…" suffix while
        // the tool is being launched).
        val inProgress = launchRequest?.status == ToolLaunchRequestEntity.Status.LAUNCHING
        // The suffix shows only while the status is LAUNCHING; a null launchRequest gives the bare
        // version.
        val versionText = if (inProgress) {
            "${entity.toolInfo.version} ${localize.tr("Opening…")}"
        } else {
            entity.toolInfo.version
        }
        // Both branches use this test tag for the installed-version text.
        SecondaryVersionText(versionText, modifier = Modifier.testTag("ToolCard.Version"))
        return
    }

    // The current version is weighted, so it is measured after the unweighted update version and
    // is the part that shrinks when space runs short.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Current installed version.
        SecondaryVersionText(
            text = "${entity.toolInfo.version} → ",
            modifier = Modifier
                .weight(1f, fill = false)
                .testTag("ToolCard.Version"),
        )

        // Suggested update version. May be a hyperlink that opens "What's New"
        // or plain accent-colored text when no release notes are available.
        val whatsNew = toolUpdate.whatsNew
        if (whatsNew != null) {
            val navigator = localNavigator.current
            val statisticsManager = localStatisticsManager.current
            // Keyed on every value the lambda captures, so a change to any of them rebuilds it
            // instead of leaving a stale navigation target, while the same onClick is reused
            // across other recompositions.
            val onClick = remember(entity, statisticsManager, whatsNew, updateInfo, navigator) {
                {
                    // Looked up at click time, not during composition; a null result passes null
                    // provider and environment ids to the screen.
                    val remoteInfo = RemoteToolInfoEntity.findByInstalledTool(entity)
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        source = FusEnums.UISource.TOOL_TAB
                        // Logged with the update's build number, not the installed one.
                        withTool(whatsNew.toolId, updateInfo.buildNumber)
                    }
                    navigator.navigate(
                        Screen.WhatsNewInInstalledTool.create(
                            toolName = whatsNew.toolName,
                            toolVersion = updateInfo.versionName,
                            toolBuildNumber = updateInfo.buildNumber,
                            channelId = whatsNew.toolInstallationId.toString(),
                            displayForUpdate = true,
                            providerId = remoteInfo?.providerId,
                            environmentId = remoteInfo?.environmentId,
                        )
                    )
                }
            }
            Link(updateInfo.versionName, onClick = onClick)
        } else {
            // No release notes to show - render the update version as plain
            // accent-colored text so the user sees what's available.
            WithContentColor(CrystalPalette.Blues.secondaryAccent) {
                ToolCardSubtitleText(updateInfo.versionName)
            }
        }
    }
}

@Composable
private fun SecondaryVersionText(text: String, modifier: Modifier = Modifier) {
    WithContentColor(CrystalPalette.General.secondaryText) {
        ToolCardSubtitleText(text, modifier = modifier)
    }
}
