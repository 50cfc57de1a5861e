/*
 * Renders a troubleshooting panel for a dev environment, with a dialog for picking the operating
 * system to deploy to. The composable loads the environment's features once and collects its
 * state. From these it decides whether to offer the OS-change step and whether to hide all
 * guidance because the error is a daemon SSH failure. Otherwise it shows numbered steps, any
 * connection string, a report link, the logs path and a copyable version line. The dialog writes
 * the chosen OS straight into the deployable's target flow, then redeploys on Connect or restores
 * the earlier target on Cancel.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshUnavailableException
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Only the end edge gets padding, one unit wide; the other three sides are zero.
 */
private val troubleShootingPaddingValues = PaddingValues(
  start = getUnit(0),
  bottom = getUnit(0),
  end = getUnit(1),
  top = getUnit(0),
)

@Composable
fun GatewayTroubleshooting(
  osIntegrationManager: OSIntegrationManager, environmentViewModel: DevEnvironmentViewModel
) {
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current

  // Set to true by the link in step 2 and back to false by either dialog button through onDismiss.
  val showDialog = remember { mutableStateOf(false) }

  // The same string is both shown and copied, so the clipboard matches what the user sees.
  val osAndVersion = "Toolbox App ${Build.buildNumber}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
  var features: List<DevEnvironmentFeature> by remember { mutableStateOf(emptyList()) }
  val logDirectoryLinkStyle = LinkStyle(
    color = CrystalPalette.General.primaryText,
    hoverColor = CrystalPalette.General.primaryText,
    textDecoration = TextDecoration.Underline
  )

  // Runs again only when the view model instance changes. Until getFeatures returns, features is
  // empty, so step 2 and the dialog stay hidden.
  LaunchedEffect(environmentViewModel) {
    features = environmentViewModel.getFeatures()
  }

  // singleOrNull gives null when there are zero or several Deployable features; in both cases the
  // OS-change step is not offered.
  val isDeployable = features.filterIsInstance<DevEnvironmentFeature.Deployable>().singleOrNull()
  val state = environmentViewModel.state.collectAsState()

  // True only when the description is an Error whose error is a DaemonSshUnavailableException; any
  // other state gives false. When true, all the guidance below is skipped.
  val isDaemonProblem = (state.value.description as? EnvironmentDescription.Error)?.error is DaemonSshUnavailableException

  Divider(Modifier.padding(vertical = getUnit(1)))

  Column(modifier = Modifier.padding(troubleShootingPaddingValues)) {
    if (!isDaemonProblem) {
      SpacedColumn(spacing = getUnit(1)) {
        Column {
          Text(i18n.tr("To troubleshoot, try the following steps:"))
          Text(i18n.tr("1. Check your internet connection"))

          if (isDeployable != null) {
            TaggedText(text = i18n.tr("2. Try to manually [link]change[/link] deploy target operating system"), onLinkClick = {
              showDialog.value = true
            })
          }
        }

        // Shows a code block only if the additional information has an entry whose raw key is
        // exactly "Connection string"; otherwise nothing is added.
        environmentViewModel.additionalInformation?.let { additionalInformation ->
          additionalInformation.entries.find { it.key.rawValue() == "Connection string" }?.let { connectionString ->
            CodeBlock(
              connectionString.value,
              codeLabel = "Connection information",
            )
          }
        }

        Column {
          TaggedText(
            text = i18n.tr("If the problem persists, please report it in [link]YouTrack[/link]. Please attach the following:"),
            onLinkClick = {
              uriHandler.openUri(REPORT_ISSUE_URL)
            },
          )
          // Overrides the link style for this row so the logs path appears as underlined primary
          // text instead of the default link colour.
          CompositionLocalProvider(LocalLinkStyle provides logDirectoryLinkStyle) {
            Row {
              // The visible link text is the logs directory, but clicking it opens the log file
              // path provided by the integration manager.
              TaggedText(
                modifier = Modifier.padding(bottom = getUnit(.5)),
                text = i18n.tr("• logs: [link]{{logsDir}}[/link]", "logsDir" to logsDirectory.toString()),
                onLinkClick = { osIntegrationManager.openPath(osIntegrationManager.logFile) },
              )
            }
          }
          // IntrinsicSize.Max together with the non-filling weight lets the text shrink to the
          // row's remaining width while the copy button keeps its own size.
          Row(Modifier.width(IntrinsicSize.Max)) {
            Text(i18n.tr("• OS and version: {{osAndVersion}}", "osAndVersion" to osAndVersion), Modifier.weight(1f, false))
            CopyToClipboardButton(
              textToCopy = osAndVersion,
              contentDescription = "Copy Toolbox App version and OS to clipboard"
            )
          }
        }
      }
    }

    if (showDialog.value) {
      // Checks the deployable again, because the dialog flag can still be true when features no
      // longer contain exactly one Deployable.
      if (isDeployable != null) {
        DialogChangeOS(onDismiss = { showDialog.value = false }, deployable = isDeployable)
      }
    }
  }
}

@Composable
private fun DialogChangeOS(onDismiss: () -> Unit = {}, deployable: DevEnvironmentFeature.Deployable) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current

  // Each label maps to the DeploymentTarget value that the Select writes into the target flow.
  val selectOsItems = listOf(
    SelectItem("Automatic detection", DeploymentTarget.AUTO),
    SelectItem("Windows", DeploymentTarget.WINDOWS),
    SelectItem("MacOS", DeploymentTarget.MACOS),
    SelectItem("Linux", DeploymentTarget.LINUX)
  )

  // If the deployable has no target flow, nothing is drawn, even though the caller's dialog flag
  // stays true.
  deployable.currentDeployTarget?.let { deployTargetMutableStateFlow ->

    val deployTarget = deployTargetMutableStateFlow.collectAsState()

    //We should keep if user changed mind on changing OS
    val initialDeployTarget = remember { deployTargetMutableStateFlow.value }

    // Connect redeploys, navigates back, and then clears the dialog flag. Cancel first writes back
    // the target captured when the dialog opened, then clears the flag.
    Dialog(
      "Connect",
      { deployable.redeploy(true); navigator.back(); onDismiss() },
      dismissButton = "Cancel",
      onDismissAction = { deployTargetMutableStateFlow.value = initialDeployTarget
        onDismiss()
      }
    ) {
      Column {
        Text(i18n.tr("Change target operating system"), modifier = Modifier.padding(bottom = getUnit(2)), style = TextStyle(fontWeight = FontWeight.Bold))

        Row {
          Text("Operating system:", modifier = Modifier.padding(end = getUnit(1)))
          // A selection updates the shared flow at once, before Connect is pressed. This is why
          // Cancel has to restore the initial target.
          Select(
            items = selectOsItems,
            selected = deployTarget.value,
            onChange = { item -> deployTargetMutableStateFlow.value = item },
          )
        }
      }
    }
  }
}
