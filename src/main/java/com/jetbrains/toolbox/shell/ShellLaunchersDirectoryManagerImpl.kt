/*
 * Tracks the directory that holds shell launcher scripts and puts it on the user's PATH. Settings
 * flow into a display string, which is null when disabled and otherwise the configured location or
 * the default; that string is then mapped to a resolved Path flow. The default directory is
 * computed lazily: on macOS it is /usr/local/bin when that exists and is writable, otherwise a
 * scripts folder under the Toolbox data location. Construction normalizes stored settings, and
 * addedPaths records directories this instance put on PATH so later PATH checks include them
 * alongside shellEnvironment.path.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ShellLaunchersDirectoryManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem: FileSystem,
  private val wellKnownPaths: WellKnownPaths,
  private val coroutineScope: CoroutineScope,
) : ShellLaunchersDirectoryManager {

  private val usrLocalBin = "/usr/local/bin".toPath()

  // directories this manager has added to PATH itself
  private val addedPaths: MutableSet<Path> = mutableSetOf()

  private val settings: ShellScriptsSettings
    get() = settingsManager.settings.value.shellScripts

  private fun updateSettings(update: (ShellScriptsSettings) -> ShellScriptsSettings) {
    settingsManager.updateSettings {
      it.copy(shellScripts = update(it.shellScripts))
    }
  }

  /**
   * Null when the launchers directory is disabled.
   */
  private val launchersDirectoryDisplayPathFlow = settingsManager.settings.mapState {
    // When enabled, a location that nullIfBlank turns into null falls back to the default
    // directory string, so evaluating this can trigger the lazy defaultDirectory file system
    // checks.
    if (it.shellScripts.enabled) it.shellScripts.location?.nullIfBlank ?: defaultDirectory.toString() else null
  }

  /**
   * Each display value is re-resolved, so a setting of "~/bin" becomes the home directory joined
   * with bin.
   */
  override val launchersDirectory: StateFlow<Path?> = launchersDirectoryDisplayPathFlow.mapState { path ->
    path?.resolvePath()
  }

  private fun currentResolvedPaths(): List<Path> {
    return shellEnvironment.path + addedPaths
  }

  /**
   * Resolved lazily, as it checks the file system on first access
   */
  override val defaultDirectory: Path by lazy {
    // First access performs file system calls, so it must not happen on the main thread.
    assertNotMainThread("FileSystem.exists() on macOS")
    if (Os.isMac() && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) usrLocalBin
    else wellKnownPaths.toolboxDataLocation.resolve("scripts")
  }

  init {
    // Settings are read once so both checks below use the values from before any update in this
    // block.
    val settings = settings
    val locationPath = settings.location
    if (settings.enabled && (locationPath.isNullOrEmpty())) {
      // enabled without a configured location: use the default directory
      addDefaultDirectoryToPath()
      // This replaces the whole shell scripts settings with enabled and the default path string.
      updateSettings { ShellScriptsSettings(true, defaultDirectory.toString()) }
    }

    // remove trailing/leading whitespaces from the configured path
    val trimmedLocation = locationPath?.trim()
    // Because locationPath is the earlier snapshot, a null location stays null here and does not
    // undo the default written above; " ~/bin " would be stored as "~/bin".
    if (trimmedLocation != locationPath) {
      updateSettings { it.copy(path = trimmedLocation) }
    }
  }

  override fun addDefaultDirectoryToPath() {
    val defaultDirectory = defaultDirectory
    // Skipped when the directory is already known on PATH, so repeated calls do not add it again.
    if (defaultDirectory !in currentResolvedPaths()) {
      if (!fileSystem.exists(defaultDirectory)) {
        try {
          fileSystem.createDirectories(defaultDirectory)
        } catch (e: Throwable) {
          Logger.warn("Could not create default scripts directory: $defaultDirectory")
        }
      }
      // The directory is recorded only when the OS integration reports success.
      if (osIntegrationManager.addLocationToPath(defaultDirectory)) {
        addedPaths.add(defaultDirectory)
      }
    }
  }

  /**
   * Runs on the IO dispatcher because validation touches the file system.
   */
  override suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults = withContext(Dispatchers.IO) {
    displayPath.resolvePath().validateShellPath()
  }

  private fun Path.validateShellPath(): ShellLaunchersDirectoryValidationResults = try {
    // Checks run in order and the first failure wins, so an existing writable regular file yields
    // NotDirectory.
    when {
      toString().isEmpty() -> ShellLaunchersDirectoryValidationResults.Valid
      !fileSystem.exists(this) -> ShellLaunchersDirectoryValidationResults.NotExists
      !fileSystem.metadata(this).isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
      !fileSystem.isWritable(this) -> ShellLaunchersDirectoryValidationResults.NotWritable
      !isInPath(this) -> ShellLaunchersDirectoryValidationResults.NotInPath
      else -> ShellLaunchersDirectoryValidationResults.Valid
    }
  }
  // any file system error is reported as not a directory
  catch (e: Throwable) {
    ShellLaunchersDirectoryValidationResults.NotDirectory
  }

  private fun isInPath(file: Path): Boolean {
    return if (Os.isWindows()) {
      // Windows paths are compared case-insensitively
      currentResolvedPaths().any { it.toString().equals(file.toString(), ignoreCase = true) }
    }
    else {
      // Outside Windows, membership is exact Path equality, so case matters.
      file in currentResolvedPaths()
    }
  }

  override val launchersDirectoryDisplayPath: String?
    get() = launchersDirectoryDisplayPathFlow.value

  /**
   * Resolves this path to its actual filesystem location, expanding `~/` to the user's home directory
   *
   * @return A [Path] object representing the resolved filesystem location.
   */
  private fun String.resolvePath(): Path {
    return when {
      // Only a leading "~/" is expanded; anything else is parsed with normalization enabled.
      startsWith("~/") -> wellKnownPaths.home.resolve(substring(2))
      else -> toPath(true)
    }
  }

}
