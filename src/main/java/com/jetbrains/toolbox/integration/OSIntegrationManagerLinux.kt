/*
 * Installs, integrates and removes a desktop application on Linux. A new build is copied into a
 * temporary sibling of the target bin directory, swapped in by renames, the install type is
 * recorded, and the app is launched from the result. Desktop integration writes `.desktop` entries
 * for the applications menu and for autostart, copies a bundled SVG icon into the icon cache and
 * refreshes the icon and MIME caches through injected callbacks. Paths, URLs and proxy settings
 * are opened by forking the first desktop tool found on PATH. The executable and installation
 * paths are resolved lazily and once, then shared by every method.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.canonicalizeOrNull
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.common.io.unsafeRename
import com.jetbrains.toolbox.dotDesktopFiles.CustomDotDesktopFileEntries
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.dotDesktopFiles.SystemCachedDotIconsLocation
import com.jetbrains.toolbox.dotDesktopFiles.ensureCacheLocation
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.File

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Linux implementation of the OS integration manager; the two cache-update callbacks are called
 * after icon or `.desktop` files change, so tests can supply no-op lambdas instead of running
 * system tools.
 */
@VisibleForTesting
class OSIntegrationManagerLinux(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val shellEnvironment: ShellEnvironment,
  override val processRunner: ProcessRunner,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val updateIconCache: (java.nio.file.Path) -> Unit,
  private val updateMimeTypesDb: (Path) -> Unit,
  private val installationTypeTracker: InstallationTypeTracker,
  private val systemCachedDotIconsLocation: SystemCachedDotIconsLocation,
) : OSIntegrationManagerImpl() {


  companion object {

    /**
     * Default installation location: the `bin` directory under the Toolbox data location.
     * Used when no installation target is provided.
     */
    val DefaultInstallationPath: Path = StandardPaths.toolboxDataLocation.resolve("bin")

  }

  /**
   * Used as the launcher file name inside the bin directory, the base name of every `.desktop`
   * file, the cached icon name and StartupWMClass, so changing it orphans files written under the
   * old name.
   */
  private val executableName = "jetbrains-toolbox"

  /**
   * Make sure [getApplicationExecutable] is never called more than once.
   * */
  private val resolvedApplicationExecutable: Path by lazy {
    Logger.debug("Resolving application executable path")
    val result = getApplicationExecutable()
    Logger.debug("Application executable path resolved to $result")
    result
  }

  /**
   * The executable path is resolved only once; later calls always return the same path.
   * */
  override val applicationExecutable: Path
    get() = resolvedApplicationExecutable

  /**
   * Parent of the executable, canonicalized; if the executable has no parent or canonicalization
   * fails, the Toolbox data location is used, e.g. `/opt/tb/bin/jetbrains-toolbox` gives
   * `/opt/tb/bin`.
   */
  private val resolvedInstallationPath: Path by lazy {
    Logger.debug("Resolving installation path from $applicationExecutable")
    applicationExecutable.parent?.let { fileSystem.canonicalizeOrNull(it) } ?: StandardPaths.toolboxDataLocation
  }

  override val installationPath: Path
    get() = resolvedInstallationPath

  private val iconFileName = "toolbox.svg"


  /**
   * The bundled `toolbox.svg` resource is copied here under the executable name, e.g. `<scalable
   * icons>/jetbrains-toolbox.svg`.
   */
  val linuxToolboxIconInCache: Path
    get() = systemCachedDotIconsLocation.scalableIconsLocation.resolve("$executableName.svg")


  override fun runToolboxApp(): Boolean {
    // True only when the executable has a parent directory and runProduct reports success.
    return applicationExecutable.parent?.let { runProduct(it, true) } == true
  }

  /**
   * Install a new build on Linux.
   * The new build will be copied from [commandLine.installSource]. If not provided, take the install path in the running app,
   * to allow update in place to work.
   * The build is installed to [installTarget], or to the default location if it is not provided or not usable.
   * After installing, the app is launched from the installed bin directory.
   */
  override fun install(installTarget: Path?): InstallationResult {
    // A target inside an AppImage mount becomes null here, which getBinDir then maps to the
    // default location.
    val effectiveTarget = sanitizeInstallTarget(installTarget)
    val sourceTarball = resolveTarballInstallSource()
    val targetBinDir = getBinDir(effectiveTarget)

    // Only Exception is caught here, so a failure to write the install type turns an otherwise
    // successful install into otherError.
    val installationResult = try {
      val result = safeInstallTarball(targetBinDir, sourceTarball)
      if (result is InstallationResult.Success) {
        val installationType = commandLine.installType ?: ApplicationStartType.APP
        installationTypeTracker.writeInstallationType(installationType)
      }
      result
    }
    catch (t: Exception) {
      Logger.error(t, "Failed to mark installation type for further launches")
      InstallationResult.otherError(t)
    }
    // Launch is attempted whether or not installation succeeded; the flag tells safeLaunch which
    // case applies.
    val launchResult = safeLaunch(targetBinDir, installationResult is InstallationResult.Success)
    // A failed installation result takes precedence; otherwise the launch outcome becomes the
    // returned result.
    return (installationResult as? InstallationResult.Failed) ?: launchResult.toInstallationResult(this)
  }

  /**
   * If [installTarget] resolves (following symlinks) into an AppImage FUSE mount
   * (`$TMPDIR/.mount_*`), ignore it and fall back to the default installation
   * location.
   */
  @VisibleForTesting
  internal fun sanitizeInstallTarget(installTarget: Path?, tmpDir: String = System.getenv("TMPDIR")?.takeIf { it.isNotBlank() } ?: "/tmp"): Path? {
    if (installTarget == null) return null
    val resolved = fileSystem.canonicalizeOrNull(installTarget) ?: installTarget
    // Example: tmpDir `/tmp/` gives prefix `/tmp/.mount_`, so a target canonicalizing to
    // `/tmp/.mount_Ab12/bin` is dropped. Canonicalizing first catches symlinks that point into the
    // mount, but the unresolved target is what gets returned.
    val mountPrefix = "${tmpDir.trimEnd('/')}/.mount_"
    if (resolved.toString().startsWith(mountPrefix)) {
      Logger.info(
        "Ignoring --install-target '$installTarget' (resolved '$resolved'); it points inside an AppImage FUSE " +
        "mount, installing into default location $DefaultInstallationPath"
      )
      return null
    }
    return installTarget
  }

  /**
   * Determines what tarball will be installed.
   * First, check commandLine.installSource to determine the path to the build artifact.
   * Handles the case where the build contains a 'bin' directory.
   * If install source is not provided fall back to replace the one currently running in place.
   */
  private fun resolveTarballInstallSource(): Path =
    commandLine.installSource?.let { sourceBinDir ->
      if (fileSystem.exists(sourceBinDir.resolve("bin"))) {
        // A source such as `/dl/build` containing `/dl/build/bin` is installed from the inner bin
        // directory.
        sourceBinDir.resolve("bin")
      }
      else {
        sourceBinDir
      }
    } ?: installationPath


  /**
   * Copies the new build into a temporary directory and then moves it into the target directory,
   * keeping the previous build aside until the move succeeds.
   * Any error encountered is returned as the result.
   */
  private fun safeInstallTarball(destinationPath: Path,
                                 installSource: Path): InstallationResult {
    return try {
      Logger.info("Installing to $destinationPath")
      val launcher = destinationPath.resolve(executableName)


      // Both temp directories are created next to the destination so every later move is a rename
      // within the same parent directory; errorResult throws and lands in the outer catch.
      val toolboxDataDir = destinationPath.parent ?: errorResult("$destinationPath has no parent directory")
      // Copy the new build into a temporary directory first
      val nextBinDir = try {
        fileSystem.createTempDirectory(toolboxDataDir, ("bin.next"))
      }
      catch (t: Throwable) {
        return InstallationResult.failedToCreateTempDirectory(this, t, toolboxDataDir,
                                                              message = "Failed to create temporary installation directory under $toolboxDataDir")
      }

      try {
        fileSystem.copyRecursively(installSource, nextBinDir)
      }
      catch (t: Throwable) {
        return InstallationResult.cannotMoveFiles(installSource, nextBinDir, t, true)
      }

      // Move the current build aside so it can be restored if the update fails
      val binDirToRemove = try {
        // Created even when no previous build exists, in which case it stays empty and is what a
        // failed swap restores.
        fileSystem.createTempDirectory(toolboxDataDir, ("bin.prev"))
      }
      catch (t: Throwable) {
        return InstallationResult.failedToCreateTempDirectory(this, t, toolboxDataDir,
                                                              message = "Failed to create temporary installation directory under $toolboxDataDir")
      }
      // if old build does not exist skip backup
      if (fileSystem.exists(destinationPath)) {
        try {
          // The old build is moved aside before the new one is renamed in, so the destination path
          // is briefly absent.
          unsafeRename(destinationPath, binDirToRemove)
        }
        catch (t: Throwable) {
          return InstallationResult.cannotMoveFiles(destinationPath, binDirToRemove, t)
        }
      }
      try {
        unsafeRename(nextBinDir, destinationPath)
      }
      catch (t: Throwable) {
        // try to restore previous state
        try {
          // Restores the backup, which is empty if there was no previous build; a failure here is
          // only logged and the original move error is still returned.
          fileSystem.deleteRecursively(destinationPath)
          unsafeRename(binDirToRemove, destinationPath)
        }
        catch (t: Throwable) {
          Logger.error(t, "Failed to restore previous installation: $destinationPath")
        }
        // The outer `t` is reported here because the inner catch's `t` is scoped to that block.
        return InstallationResult.cannotMoveFiles(nextBinDir, destinationPath, t)
      }
      // delete leftover build only in case of a successful update
      try {
        // A leftover backup does not fail the install; it is only logged.
        fileSystem.deleteRecursively(binDirToRemove)
      }
      catch (t: Throwable) {
        Logger.warn(t, "Unable to delete old build: '$binDirToRemove'")
      }
      // The launcher bit is set after the swap, because copying may not preserve the executable
      // permission.
      fileSystem.setExecutable(launcher, true)
      return InstallationResult.Success
    }
    catch (t: Throwable) {
      // Catches anything not handled by the step-specific catches above, including the
      // missing-parent error.
      InstallationResult.otherError(t)
    }

  }

  /**
   * Removes the menu entry, the cached icon and, when allowed, the autostart entry, then refreshes
   * the icon and MIME caches so desktops drop stale entries.
   */
  override fun uninstall() {
    val dotDesktop = StandardPaths.applicationsLocationFile.resolve("$executableName.desktop")
    fileSystem.delete(dotDesktop)
    fileSystem.delete(linuxToolboxIconInCache)
    ensureAutorun(false)

    updateIconCache.invoke(systemCachedDotIconsLocation.userSpecificStandardIconsThemeLocation.toNioPath())

    updateMimeTypesDb.invoke(StandardPaths.applicationsLocationFile)
  }

  /**
   * The menu `.desktop` file is written only for APP starts; autostart is touched only when
   * modification is allowed.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // skip OS integration if the update failed
    if (commandLine.isUpdateFailed) return

    if (commandLine.type == ApplicationStartType.APP)
      installDesktopFile(dotDesktopAccessor)

    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureAutorun(runOnStartup)
    }

  }

  // if install target was not provided, fall back to the default installation path
  private fun getBinDir(installTarget: Path?): Path {
    // Both paths go through resolveBinDir, so a target that cannot be canonicalized is used as
    // given.
    if (installTarget != null) return resolveBinDir(installTarget)
    Logger.debug("Installation target is not provided, falling back to standard path")
    return resolveBinDir(DefaultInstallationPath)
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Both enabling and disabling are gated, so a disallowed call leaves any existing autostart
    // file untouched.
    if (!isAllowedToModifyAutostartOrStartMenu()) return
    if (enabled) {
      val autoStartDir = StandardPaths.configLocationFile.resolve("autostart")
      if (!fileSystem.exists(autoStartDir)) fileSystem.createDirectories(autoStartDir)
      // Autostart entries are written with minimized set, so their Exec line ends in `--minimize`.
      installDesktopFileTo(dotDesktopAccessor, autoStartDir, true)
    }
    else {
      val file = StandardPaths.configLocationFile.resolve("autostart").resolve("$executableName.desktop")
      fileSystem.delete(file)
    }
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    // no start menu shortcut on Linux
    return
  }

  override fun unsafeOpenPath(path: Path) {
    // xdg-open is given the parent directory, not the file, and a path without a parent returns
    // without trying nautilus.
    shellEnvironment.findExecutable("xdg-open")?.let {
      val parent = path.parent ?: return
      processRunner.forkProcessNoWait(it, listOf(parent.toString()), parent, runAs = RunAsMode.RunAsUser)
      return
    }

    shellEnvironment.findExecutable("nautilus")?.let {
      // Nautilus is asked to select the file itself inside its folder.
      processRunner.forkProcessNoWait(it, listOf("--select", path.toString()), runAs = RunAsMode.RunAsUser)
    }
  }

  private fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean =
    tryRunSystemExecutable(executable, *args, workingDir = "/".toPath())

  override suspend fun unsafeOpenUrl(url: String) {
    // Tries xdg-open, then gnome-open only when XDG_CURRENT_DESKTOP contains GNOME
    // (case-insensitive), then the superclass's browser lookup.
    if (tryRunSystemExecutableFromFSRoot("xdg-open", url)) return

    val desktopEnvironment = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
    if (desktopEnvironment.contains("GNOME", true)) {
      if (tryRunSystemExecutableFromFSRoot("gnome-open", url)) return
    }

    Logger.info("Failed to use desktop services to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)

  }

  override val fileManagerName: String get() {
    // Guarded because the file-system checks below block.
    assertNotMainThread("java.io.File.exists()|.isFile")
    val nautilus = shellEnvironment.findExecutable("nautilus")
    // metadataOrNull yields null for a missing file, so a dangling PATH entry falls through to the
    // generic name.
    if (nautilus != null && fileSystem.metadataOrNull(nautilus)?.isRegularFile == true) {
      return "Nautilus"
    }

    return "File Manager"
  }

  override fun openSystemProxySettings() {
    // Runs asynchronously. Unity is a prefix match and GNOME a case-insensitive substring match,
    // so `ubuntu:GNOME` takes the GNOME branch; the other environments need an exact match.
    launch {
      val desktopEnvironment = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
      when {
        desktopEnvironment.startsWith("Unity") ->
          runSystemExecutable(
            shellEnvironment,
            listOf("unity-control-center"),
            arguments = listOf("network")
          )
        desktopEnvironment.contains("GNOME", true) ->
          runSystemExecutable(
            shellEnvironment,
            listOf("gnome-control-center", "gnome-network-properties"),
            listOf("network")
          )
        desktopEnvironment == "X-Cinnamon" ->
          runSystemExecutable(
            shellEnvironment,
            listOf("cinnamon-settings"),
            listOf("network")
          )
        desktopEnvironment == "KDE" ->
          runSystemExecutable(
            shellEnvironment,
            listOf("kcmshell5", "kcmshell4"),
            listOf("proxy")
          )
        desktopEnvironment == "MATE" ->
          runSystemExecutable(
            shellEnvironment,
            listOf("mate-network-properties")
          )
        else -> Logger.warn("Unknown desktop environment $desktopEnvironment")
      }
    }
  }

  /**
   * Provide the shell profile files to be manipulated.
   */
  override fun profileFiles(): List<Path> {
    // `.profile` is always first. Bash adds `.bash_profile`, or else `.bash_login`, and zsh adds
    // `.zprofile`; null results from ifExists are dropped. Example: SHELL=/bin/zsh with no
    // `.zprofile` gives just `.profile`.
    val shell = System.getenv("SHELL")
    if (shell != null) {
      return when {
        shell.endsWith("bash") -> {
          listOf(StandardPaths.home.resolve(".profile"),
                 ifExists(StandardPaths.home.resolve(".bash_profile")) ?: ifExists(StandardPaths.home.resolve(".bash_login")))
        }
        shell.endsWith("zsh") -> {
          listOf(StandardPaths.home.resolve(".profile"),
                 ifExists(StandardPaths.home.resolve(".zprofile")))
        }
        else -> {
          Logger.debug("Can't find profile, unknown shell $shell")
          listOf(StandardPaths.home.resolve(".profile"))
        }
      }.filterNotNull()
    }
    else {
      Logger.debug("Can't find profile, unknown shell $shell")
      return listOf(StandardPaths.home.resolve(".profile"))
    }
  }

  private fun installDesktopFile(dotDesktopAccessor: DotDesktopAccessor) {
    // An icon failure is logged but the `.desktop` file is still written.
    val icon = linuxToolboxIconInCache
    try {
      installIcon(fileSystem, icon)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install icon for desktop file")
    }

    val applicationDir = StandardPaths.applicationsLocationFile
    if (!fileSystem.exists(applicationDir)) fileSystem.createDirectories(applicationDir)
    installDesktopFileTo(dotDesktopAccessor, applicationDir, false)
  }

  private fun installIcon(fileSystem: FileSystem, icon: Path) {
    fileSystem.ensureCacheLocation(systemCachedDotIconsLocation.scalableIconsLocation)

    // An existing read-only icon is made writable first so the sink below can overwrite it.
    if (fileSystem.exists(icon) && !fileSystem.isWritable(icon)) {
      fileSystem.setWritable(icon, true, true)
    }

    // The resource is loaded through the file system class's loader; a missing resource throws
    // here and is caught by installDesktopFile.
    fileSystem.javaClass.getResourceAsStream("/$iconFileName")!!.use { src ->
      fileSystem.sink(icon).buffer().use { dst ->
        dst.outputStream().use { src.transferTo(it) }
      }
    }

    // Permissions are reset after every copy, then the icon cache is refreshed.
    fileSystem.setReadable(icon, true, false)
    fileSystem.setWritable(icon, true, true)
    fileSystem.setExecutable(icon, false, false)

    updateIconCache.invoke(systemCachedDotIconsLocation.userSpecificStandardIconsThemeLocation.toNioPath())
  }

  private fun installDesktopFileTo(dotDesktopAccessor: DotDesktopAccessor, dir: Path, minimized: Boolean) {
    val path = dir.resolve("$executableName.desktop")
    // `%u` is the desktop-entry field code for a single URL passed by the launcher; autostart
    // entries get `--minimize` instead.
    val exec = applicationExecutable.toString() + if (minimized) " --minimize" else " %u"

    // entries written to the .desktop file as given
    val updatedDotDesktop = mutableMapOf(
      "Icon" to linuxToolboxIconInCache.nameWithoutExtension,
      "Exec" to exec,
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development",
      "Name" to "JetBrains Toolbox",
      "StartupWMClass" to executableName,
      "Terminal" to "false",
      "MimeType" to "",
      "X-GNOME-Autostart-enabled" to "true",
      CustomDotDesktopFileEntries.APP_CACHED_ICON_PATH.entryName to linuxToolboxIconInCache.toString(),
      CustomDotDesktopFileEntries.APP_ICON_SYSTEM_CACHE_LOCATION.entryName to
        systemCachedDotIconsLocation.userSpecificStandardIconsThemeLocation.toString())

    // customizable fields with their default values
    val customizableFields = mapOf(
      "StartupNotify" to "false",
      "X-GNOME-Autostart-Delay" to "10",
      "X-MATE-Autostart-Delay" to "10",
      "X-KDE-autostart-after" to "panel")

    // The accessor receives the fixed entries and the customizable defaults separately, per the
    // map comments above.
    dotDesktopAccessor.ensureDotDesktopFile(path, updatedDotDesktop, customizableFields)
    Logger.info("Installed .desktop file to $path")
  }

  /**
   * Candidates are tried in list order and the first found on PATH is forked. If none is found,
   * `/usr/bin/<first>` is forked anyway, e.g. KDE without either tool runs `/usr/bin/kcmshell5`;
   * an empty list makes first() throw.
   */
  fun runSystemExecutable(shellEnvironment: ShellEnvironment, executables: List<String>, arguments: List<String> = emptyList()) {
    executables.forEach { executable ->
      shellEnvironment.findExecutable(executable)?.let {
        processRunner.forkProcessNoWait(it, arguments, runAs = RunAsMode.RunAsUser)
        return
      }
    }
    processRunner.forkProcessNoWait(File("/usr/bin/", executables.first()), arguments, null, runAs = RunAsMode.RunAsUser)
  }


  private fun resolveBinDir(path: Path): Path {
    return try {
      // canonicalize follows symlinks and throws for a missing path, so a bin directory that does
      // not exist yet is returned unchanged.
      val absolutePath = fileSystem.canonicalize(path)
      Logger.info("bin directory resolved to '$absolutePath'")
      absolutePath
    }
    catch (t: Throwable) {
      Logger.info(t, "bin directory cannot be resolved: ${t.message}")
      path
    }
  }

}
