/*
 * Handles Windows integration for the running application. install() copies the application
 * directory into a "bin" folder under the Toolbox data location. It builds the copy in a
 * timestamped sibling folder and then swaps it in with retried atomic moves. It then records the
 * install type and the uninstall registry values and relaunches the application. Other calls
 * manage the Start Menu shortcut and the autorun entry (both gated by
 * isAllowedToModifyAutostartOrStartMenu), open paths, URLs and proxy settings, and append to the
 * user PATH stored in HKCU\Environment through appendToPath.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.app.os.Os
import com.jetbrains.app.os.win.Win32RegistryHelper
import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.sun.jna.platform.win32.WinReg

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * installationTypeTracker is the only dependency not inherited from the base class, and install is
 * the only method that uses it.
 */
@VisibleForTesting
internal class OSIntegrationManagerWindows(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val shellEnvironment: ShellEnvironment,
  override val processRunner: ProcessRunner,
  private val installationTypeTracker: InstallationTypeTracker
) : OSIntegrationManagerImpl() {

  /**
   * installTarget is only logged; the target is always the "bin" folder under the data location.
   */
  override fun install(installTarget: Path?): InstallationResult {
    val bin = StandardPaths.toolboxDataLocation.resolve("bin")

    if (installTarget != null) {
      Logger.error("Install target '$installTarget' is ignored. Installing into default path: '$bin'")
    }

    // The installation type is written only after a Success; an exception from that step turns the
    // result into otherError.
    val installAppResult = try {
      safeInstall(bin).also {
        if (it is InstallationResult.Success) {
          val installType = commandLine.installType ?: ApplicationStartType.APP
          installationTypeTracker.writeInstallationType(installType)
        }
      }
    }
    catch (t: Exception) {
      Logger.error(t, "Failed to mark installation type for further launches")
      InstallationResult.otherError(t)
    }
    val shouldRestartApp = installAppResult is InstallationResult.Success
    // The launch runs even when installing failed, but it asks for a restart only after a Success.
    val launch = safeLaunch(bin, shouldRestartApp)
    // A Failed install result takes precedence over the launch outcome.
    return installAppResult as? InstallationResult.Failed ?: launch.toInstallationResult(this)
  }

  /**
   * Shell entries are removed first, then the "jetbrains" protocol handler and two Java
   * Preferences keys under HKCU.
   */
  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()

    Win32RegistryHelper.unregisterProtocolHandler("jetbrains")
    Win32RegistryHelper.deleteRegKey(WinReg.HKEY_CURRENT_USER, "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile")
    Win32RegistryHelper.deleteRegKey(WinReg.HKEY_CURRENT_USER, "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy")
  }

  /**
   * Each ensure* call below checks the permission again, so either one is also gated when called
   * directly.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    if (commandLine.isUpdateFailed) {
      // skip OS integration after a failed update
      return
    }

    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureStartMenuShortcut(startMenuShortcut)
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) {
      return
    }

    // true creates the entry and false removes it.
    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
    }
    else {
      Win32Integration.removeAutoRunEntry()
    }
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) {
      return
    }

    if (enabled) {
      Win32Integration.ensureStartMenuShortcut()
    }
    else {
      Win32Integration.removeStartMenuShortcut()
    }
  }

  override fun unsafeOpenPath(path: Path) {
    Win32Integration.openExplorerAndSelect(path.toString())
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // The base implementation is tried only when ShellExecuteEx reports failure.
    if (Win32Integration.openUrl(url)) return

    Logger.info("Failed to use ShellExecuteEx to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  override val fileManagerName get() = "Explorer"

  override fun openSystemProxySettings() {
    launch {
      // On Windows 10 and later the Settings URI is opened through "cmd /c start"; older versions
      // open the Internet Options applet through Control Panel.
      if (BuildNumber(Os.currentVersion) >= BuildNumber("10")) {
        tryRunSystemExecutable("cmd", "/c", "start", "ms-settings:network-proxy")
      }
      else {
        val controlPanel = shellEnvironment.findExecutable("control")
        if (controlPanel == null) {
          Logger.warn("Can not find Control Panel executable")
          return@launch
        }
        processRunner.forkProcessNoWait(controlPanel, listOf("inetcpl.cpl,,4"), null, runAs = RunAsMode.RunAsUser)
      }
    }
  }

  /**
   * Installs the bin of the current application to the Toolbox location on disk
   * @return the result of the installation
   */
  private fun safeInstall(bin: Path): InstallationResult {
    try {
      val source = StandardPaths.applicationDir
      Logger.info("Update: installing application from $source to $bin")
      // Names look like "bin.new<epoch seconds>"; the two clock reads can differ by a second.
      val binNew = "$bin.new${Clock.System.now().epochSeconds}".toPath()
      val binOld = "$bin.old${Clock.System.now().epochSeconds}".toPath()

      try {
        // delete old directories from previous update attempts
        bin.parent?.let {
          // Every sibling whose name starts with bin.new or bin.old is deleted, including folders
          // left by earlier runs; failures are only logged.
          fileSystem.list(it)
            .filter { path -> path.name.startsWith("bin.new") || path.name.startsWith("bin.old") }
            .forEach { path ->
              fileSystem.deleteRecursively(path)
            }
        }
      }
      catch (t: Throwable) {
        Logger.warn(t, "Update: unable to remove old directories")
      }

      try {
        fileSystem.copyRecursively(source, binNew)
      }
      catch (t: Throwable) {
        // A failed copy returns before the existing bin is touched.
        return InstallationResult.cannotMoveFiles(source, binNew, t, true)
      }

      // The current bin is moved aside only if it exists; a fresh install skips this.
      if (fileSystem.exists(bin) && !rename(bin, binOld)) {
        return InstallationResult.cannotMoveFiles(bin, binOld)
      }

      if (!rename(binNew, bin)) {
        // The current bin is moved back; the result is not checked, and with no earlier bin there
        // is nothing to restore.
        rename(binOld, bin)
        return InstallationResult.cannotMoveFiles(binNew, bin)
      }

      // Update registry record for this installation
      try {
        // Both values go under the HKCU uninstall entry; the version is the current build number.
        Win32RegistryHelper.writeRegValue(
          WinReg.HKEY_CURRENT_USER,
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
          "DisplayVersion",
          Build.buildNumber.value
        )

        // EstimatedSize is written in KiB and only when positive, e.g. 250,000 KiB writes
        // "250000".
        fileSystem
          .calculateSizeRecursively(bin)
          .kibibytes
          .takeIf { it > 0 }
          ?.also {
            Win32RegistryHelper.writeRegValue(
              WinReg.HKEY_CURRENT_USER,
              "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
              "EstimatedSize",
              "$it"
            )
          }
      }
      catch (t: Throwable) {
        // Registry update failures don't fail the installation
        Logger.info(t)
      }

      try {
        // Failing to delete the old build is only logged; the result stays Success.
        fileSystem.deleteRecursively(binOld)
      }
      catch (e: Exception) {
        Logger.warn(e, "Unable to delete old build: '$binOld'")
      }

      Logger.info("Update: successfully updated $bin, restarting from it")
      return InstallationResult.Success
    }
    catch (t: Throwable) {
      // Any unexpected throwable becomes otherError instead of propagating.
      return InstallationResult.otherError(t)
    }
  }

  /**
   * Retries are back to back with no pause between them. A call sleeps one delay both after a
   * success and after the last failure, so with the defaults it always takes at least one second.
   */
  private fun rename(from: Path, to: Path, attempts: Int = 5, delay: Duration = 1.seconds): Boolean {
    for (attempt in 1..attempts) {
      try {
        fileSystem.atomicMove(from, to)
        // Pause after a successful move
        Thread.sleep(delay.inWholeMilliseconds)
        return true
      }
      catch (t: Throwable) {
        Logger.warn(t, "Failed to move $from -> $to atomically (attempt #$attempt)")
        // On the last attempt the loop ends either way.
        if (attempt != attempts) continue
        break
      }
    }

    // Wait a little more if moving attempts has failed
    Thread.sleep(delay.inWholeMilliseconds)
    return false
  }

  override fun addLocationToPath(location: Path): Boolean {
    val locationToAdd = location.toString()
    // A missing Path value is treated as empty, so the new entry becomes the only element.
    val userPath = Win32RegistryHelper.readRegValue(
      WinReg.HKEY_CURRENT_USER,
      "Environment",
      "Path"
    ) ?: ""

    val newUserPath = appendToPath(userPath, locationToAdd)
    if (newUserPath == null) {
      // Already in the user path
      Logger.debug("The `$location` location is already in the user PATH (`$userPath`)")
      // Returns true both when the entry is already present and after writing it; registry
      // exceptions propagate.
      return true
    }

    Win32RegistryHelper.writeRegValue(
      WinReg.HKEY_CURRENT_USER,
      "Environment",
      "Path",
      newUserPath
    )

    Logger.debug("The `$location` location is added to the user PATH (`$userPath`)")
    return true
  }

  @VisibleForTesting
  internal companion object {

    /**
     * Makes sure the `newEntry` is placed exactly once in the `oldPath`.
     * @return the new path, or null if the path already contains the `newEntry`
     */
    fun appendToPath(oldPath: String, newEntry: String): String? {
      // Matching is an exact, case-insensitive comparison of whole elements. Assuming ";" as the
      // separator, "C:\a;;C:\b" plus "C:\c" gives "C:\a;C:\b;C:\c;": empty elements are dropped
      // and each element ends with a separator.
      val pathElements = oldPath.split(StandardPaths.pathSeparator)
      if (pathElements.any { it.equals(newEntry, ignoreCase = true) }) {
        // Already in the user path
        return null
      }
      // Old + new elements
      return (pathElements + newEntry)
        // filter out empty entries
        .filter { it.isNotEmpty() }
        .joinToString(separator = "") { "$it${StandardPaths.pathSeparator}" }
    }
  }
}
