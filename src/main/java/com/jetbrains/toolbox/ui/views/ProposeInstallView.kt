/*
 * Renders the screen that proposes installing, updating or opening one tool build.
 * ProposeInstallView gets an InstallToolViewModelImpl from ToolViewManager, and the header and
 * footer share it. The header picks its title from the local version comparison. The footer
 * collects the selected target, the SSH environment and the SSH comparison as Compose state. It
 * uses the comparison for the chosen target to decide which info or warning block to show and
 * which split-button options getActionOptions returns. Actions are enabled only for a Local target
 * or for an SSH host whose agent is Connected, while Cancel always calls the view model's cancel.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.platform.ui.images.EmptyUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallTarget
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolInfo
import com.jetbrains.toolbox.viewmodel.tools.impl.VersionComparisonResult
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SplitButton2
import org.jetbrains.crystal.SplitButtonOption
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultTypography

class ProposeInstallView(
    private val toolViewManager: ToolViewManager
) : UiRenderer<Screen.ProposeInstall> {

    @Composable
    override fun render(data: Screen.ProposeInstall) {
        // The view model is built from the screen's build, feed builds and channel, plus a scope
        // from rememberComputationScope; both wizard slots below receive this same instance.
        val viewModel = toolViewManager.proposeInstall(
            data.toolBuild,
            data.feedjetBuilds,
            data.channelId,
            rememberComputationScope()
        )
        View(screen = data) {
            section.wizard(
                footer = { ProposeInstallFooter(viewModel) },
                content = { ProposeInstallHeader(viewModel) }
            )
        }
    }

}

@Composable
fun ProposeInstallHeader(viewModel: InstallToolViewModelImpl) {
  val i18n = localI18n.current
  Column {
    // A null icon falls back to EmptyUiImage, so the 8-unit image slot is still laid out.
    val icon = viewModel.icon
    Image(
      icon?.let { getImage(it).uiImage } ?: EmptyUiImage,
      modifier = Modifier.size(8.unit)
    )
    // The title always uses the local comparison, even when SSH is the selected target. Only
    // Upgrade shows an installed→new version pair and only SameVersionUpdate says "Update".
    // NotInstalled, SameBuild and NewerVersionInstalled all fall to the "Installing" title.
    val comparison = viewModel.localVersionComparison
    when (comparison) {
      is VersionComparisonResult.Upgrade -> Text(
        text = i18n.tr(
          "Upgrade {{tool}} {{fromVersion}} → {{toVersion}}",
          "tool" to viewModel.toolName,
          "fromVersion" to comparison.installedInfo.versionName,
          "toVersion" to viewModel.toolVersion
        ),
        style = defaultTypography.h1,
        modifier = Modifier.padding(top = 4.unit, bottom = 4.unit)
      )
      is VersionComparisonResult.SameVersionUpdate -> Text(
        text = i18n.tr(
          "Update {{tool}} {{version}}",
          "tool" to viewModel.toolName,
          "version" to viewModel.toolVersion
        ),
        style = defaultTypography.h1,
        modifier = Modifier.padding(top = 4.unit, bottom = 4.unit)
      )
      else -> Text(
        text = i18n.tr(
          "Installing {{tool}} {{version}}",
          "tool" to viewModel.toolName,
          "version" to viewModel.toolVersion
        ),
        style = defaultTypography.h1,
        modifier = Modifier.padding(top = 4.unit, bottom = 4.unit)
      )
    }
    // The build number, date and download size appear only when isUpdate() is false.
    if (! viewModel.isUpdate()) BuildInfoRow(viewModel)
  }
}

@Composable
private fun BuildInfoRow(viewModel: InstallToolViewModelImpl) {
  val i18n = localI18n.current
  SpacedRow(1.unit) {
    SecondaryText(viewModel.toolBuildNumber)
    // If buildDateTime or its date is null, only the build number is shown.
    viewModel.buildDateTime?.date?.let {
      SecondaryText(i18n.trd(it))
    }
  }

  SecondaryText(humanFileSize(viewModel.downloadSize))
}

@Composable
fun ProposeInstallFooter(viewModel: InstallToolViewModelImpl) {
  val i18n = localI18n.current
  // Each collectAsState subscribes to the view model's flow, and any new value recomposes the
  // footer.
  val selectedTarget by viewModel.selectedTarget.collectAsState()
  val sshVersionComparison by viewModel.sshVersionComparison.collectAsState()
  val selectedSshEnv by viewModel.selectedSshEnvironment.collectAsState()

  // agentState is a separate flow for each environment, collected only when a host is selected.
  // With no host the result is null, so isSshConnected is false.
  val sshAgentState = selectedSshEnv?.agentState?.collectAsState()?.value
  val isSshConnected = sshAgentState == StandardAgentState.Connected

  // Example: SSH target with a selected host in any state other than Connected gives false, so the
  // split button is disabled; Local always gives true.
  val isActionEnabled = selectedTarget == InstallTarget.Local || isSshConnected

  // Get the effective version comparison based on target
  val versionComparison = if (selectedTarget == InstallTarget.Local) {
    // The local comparison is read as a plain property, while the SSH one is a collected flow, so
    // only the SSH branch reacts to flow updates.
    viewModel.localVersionComparison
  } else {
    sshVersionComparison
  }

  SpacedColumn(3.5.unit) {
    // Version comparison info
    when (versionComparison) {
      is VersionComparisonResult.Upgrade,
      is VersionComparisonResult.SameVersionUpdate -> {
        UpdateFromToField(versionComparison, viewModel)
      }
      is VersionComparisonResult.SameBuild -> {
        SameBuildWarning(versionComparison)
      }
      is VersionComparisonResult.NewerVersionInstalled -> {
        NewerVersionWarning(versionComparison)
      }
      is VersionComparisonResult.NotInstalled -> { /* No version comparison info needed */ }
    }

    InstallTargetSelector(viewModel)
  }

  // The spacer sits outside the SpacedColumn, so it separates the whole info block from the button
  // row.
  VSpacer(5.unit)

  SpacedRow(4.unit) {
    // The options list is rebuilt on every recomposition from the current target and comparison;
    // ActionSplitButton keeps its selected index unless the option count changes.
    ActionSplitButton(getActionOptions(viewModel, selectedTarget, versionComparison, i18n), isActionEnabled)
    // Cancel does not depend on isActionEnabled and stays usable when the SSH host is unreachable.
    Button(i18n.tr("Cancel"), onClick = viewModel::cancel)
  }
}

@Composable
private fun InstallTargetSelector(viewModel: InstallToolViewModelImpl) {
  val i18n = localI18n.current
  // These flows are collected here independently of the footer; both read the same view-model
  // state.
  val selectedTarget by viewModel.selectedTarget.collectAsState()
  val sshEnvironments by viewModel.sshEnvironments.collectAsState()
  val selectedSshEnv by viewModel.selectedSshEnvironment.collectAsState()

  // animateContentSize animates the height change when the SSH host row appears or disappears.
  Column(Modifier.fillMaxWidth().animateContentSize(animationSpec = fastTween())) {
    SpacedRow(2.unit) {
      SecondaryText(i18n.tr("Install to:"))
      Select(
        items = listOf(
          SelectItem(i18n.tr("Local"), InstallTarget.Local),
          SelectItem(i18n.tr("SSH"), InstallTarget.SSH, enabled = viewModel.canInstallOnSsh && sshEnvironments.isNotEmpty())
        ),
        selected = selectedTarget
      ) { target ->
        viewModel.selectedTarget.update { target }
        // Switching to SSH with no host chosen preselects the first environment. Without it,
        // selectedSshEnv stays null and the action button stays disabled. The check uses the
        // values captured at this composition.
        if (target == InstallTarget.SSH && selectedSshEnv == null && sshEnvironments.isNotEmpty()) {
          viewModel.selectedSshEnvironment.update { sshEnvironments.first() }
        }
      }
    }

    // The host row uses the same conditions that enable the SSH item. If the environment list
    // empties while SSH is selected, the row hides but the target stays SSH.
    if (selectedTarget == InstallTarget.SSH && viewModel.canInstallOnSsh && sshEnvironments.isNotEmpty()) {
      Spacer(Modifier.size(1.unit))
      SpacedRow(2.unit) {
        SecondaryText(i18n.tr("SSH Host:"))
        Select(
          items = sshEnvironments.map { SelectItem(it.name.value, it) },
          selected = selectedSshEnv
        ) { env ->
          viewModel.selectedSshEnvironment.update { env }
        }

        // The connection status appears only once a host is selected.
        selectedSshEnv?.let { env ->
          Spacer(Modifier.size(1.unit))
          SshHostStatus(env)
        }
      }
    }
  }
}

@Composable
private fun SshHostStatus(environment: DevEnvironment) {
  val i18n = localI18n.current
  // Every agent state other than Connected shows the warning icon, yellow tint and "Unreachable".
  val state by environment.agentState.collectAsState()

  SpacedRow(1.unit) {
    Icon(
      if (state == StandardAgentState.Connected) GenericImageKeys.checkmark else GenericImageKeys.warning,
      tint = if (state == StandardAgentState.Connected) CrystalPalette.Statuses.green.current else CrystalPalette.Statuses.yellow.current
    )
    SecondaryText(if (state == StandardAgentState.Connected) i18n.tr("Connected") else i18n.tr("Unreachable"))
  }
}

/**
 * Maps comparison × target to split-button options, with the first entry as the default shown on
 * the button. Local options call install/update/launch, and SSH options call the matching SSH
 * methods. Example: NewerVersionInstalled with SSH gives three options: launchSshTool,
 * installOnSsh, updateOnSsh.
 */
private fun getActionOptions(
  viewModel: InstallToolViewModelImpl,
  selectedTarget: InstallTarget,
  versionComparison: VersionComparisonResult,
  i18n: I18n
): List<SplitButtonOption> {
  return when (versionComparison) {
    is VersionComparisonResult.Upgrade -> {
      // For Upgrade, the default option updates the installed copy in place; the second installs
      // the new build alongside it as a managed install.
      if (selectedTarget == InstallTarget.Local) {
        listOf(
          SplitButtonOption(i18n.tr("Upgrade")) { viewModel.update() },
          SplitButtonOption(i18n.tr("Install New Version Separately")) { viewModel.install(unmanaged = false) }
        )
      } else {
        listOf(
          SplitButtonOption(i18n.tr("Upgrade on SSH")) { viewModel.updateOnSsh() },
          SplitButtonOption(i18n.tr("Install New Version Separately")) { viewModel.installOnSsh() }
        )
      }
    }
    is VersionComparisonResult.SameVersionUpdate -> {
      if (selectedTarget == InstallTarget.Local) {
        listOf(
          SplitButtonOption(i18n.tr("Update")) { viewModel.update() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(unmanaged = false) }
        )
      } else {
        listOf(
          SplitButtonOption(i18n.tr("Update on SSH")) { viewModel.updateOnSsh() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() }
        )
      }
    }
    is VersionComparisonResult.SameBuild -> {
      // When the same build is already installed, the default opens it instead of reinstalling.
      if (selectedTarget == InstallTarget.Local) {
        listOf(
          SplitButtonOption(i18n.tr("Open now")) { viewModel.launch() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(unmanaged = false) }
        )
      } else {
        listOf(
          SplitButtonOption(i18n.tr("Open now")) { viewModel.launchSshTool() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() }
        )
      }
    }
    is VersionComparisonResult.NewerVersionInstalled -> {
      // Downgrading reuses the same update call as upgrading; only the label differs.
      if (selectedTarget == InstallTarget.Local) {
        listOf(
          SplitButtonOption(i18n.tr("Open Newer Version")) { viewModel.launch() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(unmanaged = false) },
          SplitButtonOption(i18n.tr("Downgrade Installed Version")) { viewModel.update() }
        )
      } else {
        listOf(
          SplitButtonOption(i18n.tr("Open Newer Version")) { viewModel.launchSshTool() },
          SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() },
          SplitButtonOption(i18n.tr("Downgrade Installed Version")) { viewModel.updateOnSsh() }
        )
      }
    }
    VersionComparisonResult.NotInstalled -> {
      // Local offers managed and unmanaged installs, while SSH offers a single install. Switching
      // target here changes the option count from 2 to 1.
      if (selectedTarget == InstallTarget.Local) {
        listOf(
          SplitButtonOption(i18n.tr("Install")) { viewModel.install(unmanaged = false) },
          SplitButtonOption(i18n.tr("Install unmanaged")) { viewModel.install(unmanaged = true) }
        )
      } else {
        listOf(
          SplitButtonOption(i18n.tr("Install on SSH")) { viewModel.installOnSsh() }
        )
      }
    }
  }
}

@Composable
private fun ActionSplitButton(options: List<SplitButtonOption>, enabled: Boolean = true) {
  // The index is remembered with options.size as key, so it resets to 0 when the count changes.
  // Example: NotInstalled Local (2 options) → SSH (1) resets, so index 1 cannot outlive the list.
  // Upgrade Local→SSH keeps 2 options, so a chosen second option stays selected and now maps to
  // installOnSsh.
  var selectedIndex by remember(options.size) { mutableStateOf(0) }

  SplitButton2(
    options = options,
    enabled = enabled,
    primary = true,
    selectedIndex = selectedIndex,
    onSelectionChange = { index -> selectedIndex = index }
  )
}

@Composable
private fun UpdateFromToField(
  versionComparison: VersionComparisonResult,
  viewModel: InstallToolViewModelImpl
) {
  val i18n = localI18n.current
  // Only Upgrade and SameVersionUpdate carry the installed info shown here; any other result
  // renders nothing.
  val installedInfo = when (versionComparison) {
    is VersionComparisonResult.Upgrade -> versionComparison.installedInfo
    is VersionComparisonResult.SameVersionUpdate -> versionComparison.installedInfo
    else -> return
  }

  SpacedColumn(1.unit) {
    // The first row shows the installed build and date followed by an arrow; the second row shows
    // the build being proposed.
    SpacedRow(1.unit) {
      SecondaryText(installedInfo.buildNumber)
      installedInfo.buildDateTime?.date?.let {
        SecondaryText(i18n.trd(it))
      }
      Icon(GenericImageKeys.arrowRight)
    }
    SpacedRow(1.unit) {
      SecondaryText(viewModel.toolBuildNumber)
      viewModel.buildDateTime?.date?.let {
        SecondaryText(i18n.trd(it))
      }
    }
  }
}

@Composable
private fun SameBuildWarning(versionComparison: VersionComparisonResult.SameBuild) {
  val i18n = localI18n.current
  val version = versionComparison.installedInfo.versionName
  // SameBuild and NewerVersionInstalled differ only in message text; both pass the installed info
  // to VersionWarning.
  VersionWarning(i18n.tr("This version is already installed: {{version}}", "version" to version), versionComparison.installedInfo)
}

@Composable
private fun NewerVersionWarning(versionComparison: VersionComparisonResult.NewerVersionInstalled) {
  val i18n = localI18n.current
  val version = versionComparison.installedInfo.versionName
  VersionWarning(i18n.tr("There is a newer version installed: {{version}}", "version" to version), versionComparison.installedInfo)
}

@Composable
private fun VersionWarning(
  message: String,
  installedInfo: InstalledToolInfo
) {
  val i18n = localI18n.current
  SpacedColumn(1.unit) {
    // Shows a yellow warning icon, the message, then the installed build number with its date when
    // one exists.
    Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
    Text(message)
    SpacedRow(1.unit) {
      SecondaryText(installedInfo.buildNumber)
      installedInfo.buildDateTime?.date?.let {
        SecondaryText(i18n.trd(it))
      }
    }
  }
}
