/*
 * Unpacks a zip archive into a target directory by running an external tool. On Windows this is a
 * 7z.exe found by checking a fixed list of locations; elsewhere it is unzip, found on the shell's
 * search path. Both paths are normalized and turned into strings before being passed as process
 * arguments.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

fun extractZip(shellEnv: ShellEnvironment, fileSystem: FileSystem, sourceFile: Path, targetDir: Path) {
  val sourceFileStr = sourceFile.normalized().toString()
  val targetDirStr = targetDir.normalized().toString()
  if (Os.isWindows()) {
    val downloader7bin = fileSystem.locate7zWin32()
    // 7z takes the output directory attached to -o with no space, and -y answers yes to any
    // prompt, such as overwriting files.
    val arguments = listOf(
      "x",
      "-y",
      "-o$targetDirStr",
      sourceFileStr,
    )
    executeProcess(downloader7bin, arguments)
  }
  else {
    val arguments = listOf(sourceFileStr, "-d", targetDirStr)
    val path7z = shellEnv.findExecutable("unzip") ?: run {
      Logger.error("Cannot find unzip")
      error("Cannot find unzip")
    }
    executeProcess(path7z, arguments)
  }
}

private fun executeProcess(path: Path, arguments: List<String>) {
  Processes.executeProcessAndWait(path.toFile(), arguments)
}

/**
 * Locations are tried in order: the application directory, then the working directory, then (only
 * in snapshot builds) a relative path. The first existing file wins; if none exists, error throws
 * IllegalStateException.
 */
private fun FileSystem.locate7zWin32(): Path {
  val subPath = "7z.exe"

  val location1 = StandardPaths.applicationDir.resolve(subPath)
  if (exists(location1)) {
    return location1
  }

  val location2 = System.getProperty("user.dir").toPath().resolve(subPath)
  if (exists(location2)) {
    return location2
  }

  if (Build.isSNAPSHOT) {
    val location4 = "../deps/7z/7z.exe".toPath()
    if (exists(location4)) {
      return location4
    }
  }

  error("Failed to find 7zip executable in the package")
}
