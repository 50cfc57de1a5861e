package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import okio.Path
import okio.Path.Companion.toPath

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
