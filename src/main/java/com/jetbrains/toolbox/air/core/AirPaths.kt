/*
 * Builds Air's per-user directories from OS conventions, each ending in JetBrains/Air: macOS
 * Library folders, Windows APPDATA or LOCALAPPDATA, and Linux XDG variables.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.app.os.Os
import okio.Path
import okio.Path.Companion.toPath

fun airLogDir(): Path {
  val parent = platformPath("Logs", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")
  // On Mac, logs go straight into Library/Logs; Windows and Linux add a log folder under the
  // caches location, for example ~/.cache/JetBrains/Air/log.
  return if (Os.isMac) parent else parent.resolve("log")
}

fun airCachesDir(): Path = platformPath("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")

fun airConfigDirectoryPath(): Path = platformPath("Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "")

private fun platformPath(
  macDir: String, winVar: String, winSub: String, xdgVar: String, xdgDfl: String, xdgSub: String,
): Path {
  val userHome = System.getProperty("user.home")

  val s: String = when (Os.current) {
    Os.Mac -> "$userHome/Library/$macDir/JetBrains/Air"
    Os.Windows -> {
      // An unset or empty variable falls back to a folder under the home directory; variable names
      // starting with LOCAL pick AppData\Local, and all others pick AppData\Roaming.
      val dir = System.getenv(winVar)?.takeIf(String::isNotEmpty) ?: "$userHome\\AppData\\" + if (winVar.startsWith("LOCAL")) "Local" else "Roaming"
      "$dir\\JetBrains\\Air" + if (winSub.isNotEmpty()) "\\$winSub" else ""
    }
    Os.Linux -> {
      val dir = System.getenv(xdgVar)?.takeIf(String::isNotEmpty) ?: "$userHome/$xdgDfl"
      "$dir/JetBrains/Air" + if (xdgSub.isNotEmpty()) "/$xdgSub" else ""
    }
    else -> error("Unknown OS")
  }

  return s.toPath()
}
