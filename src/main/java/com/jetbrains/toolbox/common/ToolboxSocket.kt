package com.jetbrains.toolbox.common

import com.jetbrains.app.os.Os
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object ToolboxSocket {

  /**
   *  Creates socket path with the provided filename using
   *  first [WellKnownPaths.toolboxCacheLocation] of [paths] as a prefix path.
   *  If sockets path is too long for it (e.g., if HOME is very deeply nested)
   *  then [java.io.tmpdir] is used as fallback.
   *  @param appName name of the socket file
   */
  fun getSocketPath(paths: WellKnownPaths, appName: String): Path {
    val fileName = appName
    // The cache location is preferred; java.io.tmpdir is used only if this path is too long or
    // cannot be converted.
    val socketPath = paths.toolboxCacheLocation.resolve(fileName)
    if (isValidPath(socketPath)) return socketPath
    val pathAsString = System.getProperty("java.io.tmpdir")
    val tempFolder = pathAsString.toPath()
    val tempFilePath = tempFolder.resolve(fileName)
    if (isValidPath(tempFilePath)) return tempFilePath
    // Throws IllegalStateException when neither candidate fits the length limit.
    error("Both ${paths.toolboxCacheLocation} and $tempFolder are not suitable to create a valid unix domain socket with the fileName $fileName")
  }

  fun isValidPath(socketFile: Path, warnLogger: (Throwable, String) -> Unit = { t, m -> Logger.warn(t, m) }): Boolean {
    // A path that cannot become a nio path counts as invalid instead of propagating the error.
    val path = try {
      socketFile.toNioPath()
    } catch (e: Throwable) {
      warnLogger(e, "Failed to convert okio path $socketFile to a valid nio path")
      return false
    }
    // Counts UTF-8 bytes plus one for the null terminator. A 103-byte path gives 104, which passes
    // on Linux (<108) but fails on Mac (<104).
    val pathLength = path.toAbsolutePath().toString().toByteArray().size + 1
    // NOTE: the path is passed as a null-terminated byte array, so its length has to be strictly smaller
    // than the platform limit.
    return when (Os.getCurrent()) {
      Os.Windows -> pathLength < 108
      Os.Linux -> pathLength < 108
      Os.Mac -> pathLength < 104
    }
  }
}
