package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/** The directory the shell launchers of the tools are written to, from the settings. */
interface ShellLaunchersDirectoryManager {
  /** Null while the launchers are turned off. */
  val launchersDirectory: StateFlow<Path?>

  /** The directory as the user entered it; null while the launchers are turned off. */
  val launchersDirectoryDisplayPath: String?

  val defaultDirectory: Path

  fun addDefaultDirectoryToPath()

  suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults
}
