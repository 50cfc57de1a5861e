package com.jetbrains.toolbox.tools.provider.linux

import com.jetbrains.toolbox.dotDesktopFiles.readDotDesktopEntries
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import com.jetbrains.toolbox.tools.provider.PathToScanWithDotDesktop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/** Picks the desktop entries (Linux `.desktop` files) that start one kind of tool. */
interface LinuxDesktopFileFilter {
    /** The installation directory of the tool the entry starts, or null when the entry is not one of this filter's tools. */
    fun installationDirectory(entries: Map<String, String>): Path?
}

/**
 * An IDE's entry starts a launcher in `<installation>/bin` (`idea.sh`, `idea`): the installation is bin's parent.
 * Whether an IDE really stands there is left to the tool scanner.
 */
class IJLikeLinuxDesktopFileFilter : LinuxDesktopFileFilter {
    override fun installationDirectory(entries: Map<String, String>): Path? {
        val executable = entries["Exec"]?.trim()?.removePrefix("\"")?.substringBefore('"')?.substringBefore(' ') ?: return null
        val path = executable.toPath()
        val bin = path.parent ?: return null
        if (bin.name != "bin") return null
        return bin.parent
    }
}

/** Finds tools installed outside the program through the desktop entries of the user and of the system. */
class LinuxDesktopFileScanner(
    private val fileSystem: FileSystem,
    private val filters: List<LinuxDesktopFileFilter>,
    private val applicationDirectories: List<Path> = listOf(
        System.getProperty("user.home").toPath().resolve(".local/share/applications"),
        "/usr/share/applications".toPath(),
    ),
) : LocalToolPathProvider {
    override suspend fun getPathsToScan(): Collection<PathToScan> = withContext(Dispatchers.IO) {
        applicationDirectories
            .filter { fileSystem.exists(it) }
            .flatMap { fileSystem.listOrNull(it).orEmpty() }
            .filter { it.name.endsWith(".desktop") }
            .mapNotNull { desktopFile ->
                val entries = try {
                    readDotDesktopEntries(fileSystem, desktopFile)
                } catch (e: Exception) {
                    Logger.warn(e) { "Can't read $desktopFile" }
                    return@mapNotNull null
                }
                filters.firstNotNullOfOrNull { it.installationDirectory(entries) }
                    ?.takeIf { fileSystem.exists(it) }
                    ?.let { PathToScanWithDotDesktop(it, 0, desktopFile) }
            }
    }
}
