package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.sun.jna.platform.win32.KnownFolders
import java.io.File
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Resolves per-OS locations. Most of them can be redirected with a "toolbox.*.path" system
 * property, which is checked before any OS default.
 */
open class StandardPathsBase(
    val toolboxDirName: String
) : WellKnownPaths {
    /**
     * Declared first because later initializers run in declaration order and read Home. Throws if
     * user.home is unset.
     */
    final override val Home: Path = System.getProperty("user.home")!!.toPath()

    // Basic utilities

    private val fileSystem = FileSystem.SYSTEM
    private val separator = File.separator
    val pathSeparator = File.pathSeparator

    final override val LocalAppData: Path by lazy {
        System.getProperty("toolbox.localAppData.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: Home / "AppData/Local"
            Os.Mac -> Home / "Library/Application Support"
            Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: Home / ".local/share"
        }
    }

    open val RoamingAppData: Path by lazy {
        System.getProperty("toolbox.roamingAppData.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: Home / "AppData/Roaming"
            Os.Mac -> "".toPath()
            Os.Linux -> "".toPath()
        }
    }

    /**
     * Must stay above ApplicationsLocationFile and VSCodeConfigDir, which read it during
     * construction.
     */
    private val appData = System.getProperty("toolbox.appData.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: Home / "AppData/Roaming"
        Os.Mac -> Home / "Library/Application Support"
        Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: Home / ".local/share"
    }

    override val SystemInstallPath: Path by lazy {
        System.getProperty("toolbox.systemInstall.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFiles) ?: "C:\\Program Files\\").toPath()
            Os.Mac -> "/Applications".toPath()
            Os.Linux -> "/usr/local/bin/".toPath()
        }
    }

    override val AdditionalSystemInstallPaths: List<Path> by lazy {
        // The override is split on ';' on every OS, and the parts are not trimmed.
        System.getProperty("toolbox.additionalSystemInstall.path")?.split(";")?.map { it.toPath() } ?: when (Os.current) {
            Os.Windows -> listOfNotNull(
                getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath()
            )

            Os.Mac -> emptyList()
            Os.Linux -> emptyList()
        }
    }

    val ApplicationsLocationFile = System.getProperty("toolbox.applicationsLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> appData / "Microsoft/Windows/Start Menu/Programs"
        Os.Mac -> "/Applications".toPath()
        Os.Linux -> Home / ".local/share/applications"
    }


    /**
     * Eager, so it forces the lazy LocalAppData while the instance is being constructed. Its
     * "toolbox.localAppData.path" override must therefore be set before construction.
     */
    final override val ToolboxDataLocation: Path = LocalAppData / "JetBrains" / toolboxDirName
    override val UserInstallPath: Path = System.getProperty("toolbox.userInstall.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_UserProgramFiles) ?: "$LocalAppData\\Programs").toPath()
        Os.Mac -> System.getProperty("user.home")!!.toPath() / "Applications"
        Os.Linux -> LocalAppData / "JetBrains" / "Toolbox" / "apps"
    }
    val PluginDataPath = ToolboxDataLocation / "plugins"

    val ConfigLocationFile = System.getProperty("toolbox.configLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> LocalAppData
        Os.Mac -> Home / "Library/Preferences"
        Os.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: Home / ".config"
    }

    /**
     * On Windows this reads ToolboxDataLocation, so it must be declared after it.
     */
    final override val ToolboxCacheLocation = System.getProperty("toolbox.cacheLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> ToolboxDataLocation / "cache"
        Os.Mac -> Home / "Library/Caches/JetBrains/$toolboxDirName"
        Os.Linux -> {
            val xdgCacheHome = System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: (Home / ".cache")
            xdgCacheHome / "JetBrains" / toolboxDirName
        }
    }
    val toolboxBackupDir = ToolboxCacheLocation / "backup"
    final override val ApplicationDir = System.getProperty("toolbox.application.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> getApplicationExecutable().parent()!!
        // Expects the working directory to be the bundle's Contents/MacOS folder:
        // "/Applications/X.app/Contents/MacOS" gives "/Applications/X.app". Throws if the path has
        // fewer than two parents.
        Os.Mac -> System.getProperty("user.dir")!!.toPath().parent()!!.parent()!!
        Os.Linux -> System.getProperty("user.dir")!!.toPath()
    }
    /**
     * Because this is a getter, the system property is re-read on each access.
     */
    val desktopLocation
        get() = System.getProperty("toolbox.desktopLocation.path")?.toPath() ?: (Home / "Desktop")

    val ApplicationFile: Path by lazy {
        System.getProperty("toolbox.applicationFile.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> ApplicationDir / "jetbrains-toolbox"
            Os.Mac -> ApplicationDir / "Contents" / "MacOS" / "jetbrains-toolbox"
            // Lazy, so this throws only when the property is read on Linux.
            Os.Linux -> error("ApplicationFile is not implemented on linux")
        }
    }

    private val debApplicationsDir: Path = "/usr/share/applications".toPath()

    val okioTempDir: Path = System.getProperty("java.io.tmpdir").toPath()

    /**
     * Recomputed and checked against the disk on each access. Only the XDG entries are filtered by
     * existence, and the last two paths are always appended.
     */
    val applicationDirs: List<Path>
        get() = getXdgDataDirs().map { it / "applications" }.filter { fileSystem.exists(it) } + ApplicationsLocationFile + debApplicationsDir

    override val ToolboxSystemDataLocation: Path
        get() = System.getProperty("toolbox.systemDataLocation.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData").toPath() / "JetBrains/$toolboxDirName"
            Os.Mac -> "/Library/Application Support/JetBrains/$toolboxDirName".toPath()
            // For "Toolbox" this gives "/usr/share/jetbrains-toolbox".
            Os.Linux -> "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
        }

    /**
     * A utility to find XDG data directories.
     */
    private fun getXdgDataDirs(): List<Path> {
        val dataDirs = System.getenv("XDG_DATA_DIRS")
        // When the variable is unset or empty, the defaults are returned without an existence
        // check. Otherwise "/a::rel:/a" keeps only "/a", and only if it exists.
        return if (dataDirs.isNullOrEmpty()) {
            listOf("/usr/local/share", "/usr/share").map { it.toPath() }
        } else {
            dataDirs.split(':')
                .filter { it.isNotEmpty() && it.startsWith('/') }
                .distinct()
                .map { it.toPath() }
                .filter { it.let { name -> fileSystem.exists(name) } }
        }
    }

    override val ConfigHome: Path = when (Os.current) {
        Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: (Home / "AppData/Roaming")
        Os.Mac -> Home / "Library/Application Support"
        Os.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: Home / ".config"
    }

    override val CacheHome: Path = when (Os.current) {
        Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: (Home / "AppData/Local")
        Os.Mac -> Home / "Library/Caches"
        Os.Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: Home / ".cache"
    }

    override val DataHome: Path = when (Os.current) {
        // Reads ConfigHome, so it must stay below it. LogsHome depends on CacheHome the same way.
        Os.Windows, Os.Mac -> ConfigHome
        Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: Home / ".local/share"
    }

    override val LogsHome: Path = when (Os.current) {
        Os.Windows, Os.Linux -> CacheHome
        Os.Mac -> Home / "Library/Logs"
    }


    /**
     * The suffix applies to whichever branch wins, so Linux without XDG_CONFIG_HOME gives
     * "~/.config/JetBrains/VSCode".
     */
    override val VSCodeConfigDir: Path = when (Os.current) {
        Os.Windows, Os.Mac -> appData
        Os.Linux -> ConfigLocationFile
    } / "JetBrains/VSCode"
}
