package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.Path.Companion.toPath

/**
 * Is itself a CoroutineScope; checkingForUpdates shows whether an update check runs and why.
 */
interface ApplicationManager : CoroutineScope {
  /**
   * State of application updates
   */
  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  /**
   * Schedule a reload of the list of displayed applications
   * @param [reason] tells the api implementation why a refresh is required
   */
  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
}

fun SelfSettings.getApplicationInstallPath(): Path {
  val location = install_location
  // If the location is null or empty, use the default user install path.
  if (location.isNullOrEmpty()) {
    return StandardPaths.userInstallPath
  }
  // Only a leading ~ expands, so "~/apps" becomes home + "/apps".
  val path = if (location.startsWith("~")) {
    StandardPaths.home.toString() + location.substring(1)
  } else {
    location
  }

  return path.toPath()
}
