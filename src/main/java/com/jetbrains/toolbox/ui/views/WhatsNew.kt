/*
 * Compose UI for release notes: a header gift icon that opens the notes for the running build, a
 * screen for the notes of a pending update with a download or update footer, and a plain screen
 * for given notes. The icon combines the self-update view model state with the stored last-shown
 * build number. Clicking it logs a usage event, navigates to the current-app notes screen and,
 * except in snapshot builds, stores the current build number so the icon stops showing. The
 * latest-app screen navigates back once loading ends with no update pending, and opens a restart
 * dialog when the update call reports blockers.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.IconButton
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.TooltipArea

// The icon is shown only when there are notes, no pending update, and they were not yet shown for this build.
private fun shouldShowWhatsNew(
  selfUpdates: SelfUpdateViewState,
  whatsNew: WhatsNew?,
  lastShownBuildNumber: BuildNumber?,
): Boolean {
  // Worked cases: a stored build lower than the running one gives true, an equal one gives false,
  // and null means the notes were never shown, which also gives true.
  return whatsNew != null && selfUpdates.updateAvailable.not() &&
         (lastShownBuildNumber == null || lastShownBuildNumber < Build.buildNumber)
}

@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val selfUpdates = selfUpdateViewModel.state.collectAsState().value
  val storageManager = LocalStorageManager.current
  val storage = storageManager.storage.collectAsState().value
  val lastShownToolboxVersion = storage.lastShownWhatsNewBuildNumber
  // Starts as null and is filled when the suspending call returns, so the icon stays hidden until
  // the notes have loaded.
  val whatsNewInCurrentVersion = produceState<WhatsNew?>(null) {
    value = selfUpdateViewModel.getWhatsNewInCurrentBuild()
  }
  if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentVersion.value, lastShownToolboxVersion)) {
    val tooltipText = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion)
    TooltipArea(text = tooltipText) {
      // The keys rebuild the lambda when the state changes, so it captures the current build
      // number. The State object itself is captured, so its value is read at click time.
      val onActivation = remember(statisticsManager, selfUpdates, navigator, whatsNewInCurrentVersion, storageManager) {
        {
          statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            withSelf(selfUpdates.currentBuildNumber.value)
            source = FusEnums.UISource.HEADER
          }
          navigator.navigate(
            Screen.WhatsNewInCurrentApp(
              nameAndVersion = selfUpdates.currentNameAndVersion,
              whatsNew = whatsNewInCurrentVersion.value,
            ),
          )
          // Remember that the notes were shown for this build so the icon disappears
          if (!Build.isSNAPSHOT) {
            // Replacing the storage with a copy triggers recomposition, after which
            // shouldShowWhatsNew is false and the icon is removed.
            storageManager.storage.update {
              it.copy(lastShownWhatsNewBuildNumber = Build.buildNumber)
            }
          }
        }
      }
      IconButton(
        GenericImageKeys.gift,
        enabled = true,
        contentDescription = tooltipText,
        onClick = onActivation,
      )
    }
  }
}


@Composable
internal fun ViewScope.WhatsNewInLatestApp(selfUpdateViewModel: SelfUpdateViewModel) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  val updateInfo = selfUpdateViewModel.state.collectAsState().value
  // Leaves this screen once, as an effect, when loading has finished
  // and no update is pending.
  if (!updateInfo.viewStateLoading && !updateInfo.updateAvailable) {
    val navigator = LocalNavigator.current
    // Keyed on Unit, the effect runs once while this branch stays composed; calling back()
    // directly in composition would repeat on every recomposition.
    LaunchedEffect(Unit) { navigator.back() }
  }
  // Controls the restart dialog; it is set by the footer button and cleared by both dialog
  // callbacks.
  var restartToUpdateDialogVisible by remember { mutableStateOf(false) }

  // While loading, the title uses the fixed app name instead of nameAndVersion from the state.
  ViewTitleEffect(
    viewTitle = ViewTitle(
      trl("What's New in {{appName}}", "appName" to if (updateInfo.viewStateLoading) "Toolbox App" else updateInfo.nameAndVersion)
    )
  )

  // A footer is built only when an update is available or running; otherwise null is passed and no
  // footer is shown.
  section.fill(footer = if (updateInfo.updateAvailable || updateInfo.updateRunning) {
    {
      val i18n = LocalI18n.current
      if (updateInfo.updateRunning) {
        Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
          Loader {
            val downloadingProgress = updateInfo.downloadingProgress
            if (downloadingProgress != null) {
              val progress = downloadingProgress.collectAsState().value
              // The value is scaled by 100 and truncated, so a progress of 0.426 is shown as 42.
              val progressInPercents = (progress * 100).toInt()
              Text(i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString()))
            }
            else {
              Text(i18n.tr("Updating…"))
            }
          }
        }
      }
      else {
        Button(
          when {
            // Once the update is downloaded the same button reads Update instead of Download.
            updateInfo.updateDownloaded -> i18n.tr("Update")
            else -> i18n.tr("Download")
          },
          enabled = true,
          primary = true,
          onClick = remember(statisticsManager, updateInfo, selfUpdateViewModel) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.UPDATE
                generator = FusEnums.UIGenerator.MOUSE
                // Logged with the target version of the update, while the header icon logs the
                // current build number.
                withSelf(updateInfo.version)
                source = FusEnums.UISource.TOOLBOX_SETTINGS
              }
              // Only a HasBlockers result opens the dialog; any other result leaves it closed or
              // closes it.
              restartToUpdateDialogVisible =
                selfUpdateViewModel.update(false) == SelfUpdateViewModel.UpdateResult.HasBlockers
            }
          },
        )
      }
    }
  } else null) {
    if (updateInfo.viewStateLoading) {
      NoContent(i18n.tr("No information available"))
    }
    else {
      // A null whatsNew leaves the section body empty.
      updateInfo.whatsNew?.let { WhatsNew(it) }
    }
    if (restartToUpdateDialogVisible) {
      val activeConnectionsCount = updateInfo.activeConnectionsCount
      val nonIdleToolsCount = updateInfo.nonIdleToolsCount
      val onUpdate = remember(selfUpdateViewModel) {
        { _: EventGenerator ->
          restartToUpdateDialogVisible = false
          // Closes the dialog first, then repeats the update call with true.
          selfUpdateViewModel.update(true)
          // An explicit Unit makes the lambda return Unit instead of the update result.
          Unit
        }
      }
      val onDismiss = remember {
        { _: EventGenerator ->
          restartToUpdateDialogVisible = false
        }
      }

      RestartToUpdateDialog(
        activeConnectionsCount = activeConnectionsCount,
        nonIdleToolsCount = nonIdleToolsCount,
        onRestart = onUpdate,
        onCancel = onDismiss
      )
    }
  }
}

@Composable
internal fun ViewScope.WhatsNewInCurrentApp(whatsNew: WhatsNew) {
  // Shows only the given notes, with no footer and no update handling.
  section.fill {
    WhatsNew(whatsNew)
  }
}
