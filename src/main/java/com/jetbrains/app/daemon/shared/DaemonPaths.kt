package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import java.nio.file.Path
import java.nio.file.Paths

/** Where the daemon is installed and where it writes its logs, in the user's home directory. */
object DaemonPaths {
    val baseDirectory: Path = when (Os.getCurrent()) {
        Os.Windows -> Paths.get(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "JetBrains", "jetbrainsd")
        Os.Mac -> Paths.get(System.getProperty("user.home"), "Library", "Application Support", "JetBrains", "jetbrainsd")
        Os.Linux -> Paths.get(System.getProperty("user.home"), ".local", "share", "JetBrains", "jetbrainsd")
    }

    val installDirectory: Path = baseDirectory.resolve("bin")

    val logDirectory: Path = baseDirectory.resolve("logs")

    /** The daemon executable inside [installDirectory], as the archive of the distribution lays it out. */
    val executable: Path = when (Os.getCurrent()) {
        Os.Windows -> installDirectory.resolve("jetbrainsd.exe")
        Os.Mac -> installDirectory.resolve("jetbrainsd.app/Contents/MacOS/jetbrainsd")
        Os.Linux -> installDirectory.resolve("jetbrainsd")
    }
}
