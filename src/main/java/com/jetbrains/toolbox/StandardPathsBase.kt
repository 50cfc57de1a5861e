/*
 * Resolves the per-OS directories the app uses: home, local and roaming app data, install
 * locations, data, cache, config, logs and their app-specific subfolders. Most values first check
 * a "toolbox.*" system property, then pick by Os.current: Windows known folders via
 * getKnownFolderPathOrNull, XDG environment variables on Linux, and fixed paths under home on Mac.
 * Eager properties are computed in declaration order during construction, so any that read others
 * must stay below them. Lazy properties are computed on first access, and getters are recomputed
 * on every read.
 */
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
 * toolboxDirName is appended after "JetBrains" in the data, cache and system data paths. For
 * example, "Toolbox" gives localAppData/JetBrains/Toolbox.
 */
open class StandardPathsBase(
    val toolboxDirName: String
) : WellKnownPaths {
    /**
     * Declared first because later initializers run in declaration order and read home. Throws if
     * user.home is unset.
     */
    final override val home: Path = System.getProperty("user.home")!!.toPath()

    // Basic utilities

    private val fileSystem = FileSystem.SYSTEM
    private val separator = File.separator
    val pathSeparator = File.pathSeparator

    /**
     * Lazy, so the override property is read on first access. On Windows, a null known-folder
     * lookup falls back to home/AppData/Local. On Linux, nullIfBlank treats a blank XDG_DATA_HOME
     * as unset.
     */
    final override val localAppData: Path by lazy {
        System.getProperty("toolbox.localAppData.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home / "AppData/Local"
            Os.Mac -> home / "Library/Application Support"
            Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home / ".local/share"
        }
    }

    /**
     * Open so subclasses can replace it. On Mac and Linux it resolves to an empty relative path
     * unless the property is set.
     */
    open val roamingAppData: Path by lazy {
        System.getProperty("toolbox.roamingAppData.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home / "AppData/Roaming"
            Os.Mac -> "".toPath()
            Os.Linux -> "".toPath()
        }
    }

    /**
     * Must stay above applicationsLocationFile and vSCodeConfigDir, which read it during
     * construction.
     */
    private val appData = System.getProperty("toolbox.appData.path")?.toPath() ?: when (Os.current) {
        // On Windows this reads the APPDATA environment variable rather than the roaming known
        // folder that roamingAppData uses.
        Os.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: home / "AppData/Roaming"
        Os.Mac -> home / "Library/Application Support"
        Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home / ".local/share"
    }

    override val systemInstallPath: Path by lazy {
        System.getProperty("toolbox.systemInstall.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFiles) ?: "C:\\Program Files\\").toPath()
            Os.Mac -> "/Applications".toPath()
            Os.Linux -> "/usr/local/bin/".toPath()
        }
    }

    override val additionalSystemInstallPaths: List<Path> by lazy {
        // The override is split on ';' on every OS, with each piece becoming a path. On Windows,
        // listOfNotNull yields an empty list when the x86 Program Files lookup returns null.
        System.getProperty("toolbox.additionalSystemInstall.path")?.split(";")?.map { it.toPath() } ?: when (Os.current) {
            Os.Windows -> listOfNotNull(
                getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath()
            )

            Os.Mac -> emptyList()
            Os.Linux -> emptyList()
        }
    }

    val applicationsLocationFile = System.getProperty("toolbox.applicationsLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> appData / "Microsoft/Windows/Start Menu/Programs"
        Os.Mac -> "/Applications".toPath()
        Os.Linux -> home / ".local/share/applications"
    }


    /**
     * Eager, so it forces the lazy localAppData while the instance is being constructed. Its
     * "toolbox.localAppData.path" override must therefore be set before construction.
     */
    final override val toolboxDataLocation: Path = localAppData / "JetBrains" / toolboxDirName
    override val userInstallPath: Path = System.getProperty("toolbox.userInstall.path")?.toPath() ?: when (Os.current) {
        // The Windows fallback is built from localAppData's text plus a backslash, then parsed
        // back into a Path.
        Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_UserProgramFiles) ?: "$localAppData\\Programs").toPath()
        Os.Mac -> System.getProperty("user.home")!!.toPath() / "Applications"
        // The Linux path uses the fixed folder name "Toolbox", not toolboxDirName.
        Os.Linux -> localAppData / "JetBrains" / "Toolbox" / "apps"
    }
    val pluginDataPath = toolboxDataLocation / "plugins"

    val configLocationFile = System.getProperty("toolbox.configLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> localAppData
        Os.Mac -> home / "Library/Preferences"
        Os.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home / ".config"
    }

    /**
     * On Windows this reads toolboxDataLocation, so it must be declared after it.
     */
    final override val toolboxCacheLocation = System.getProperty("toolbox.cacheLocation.path")?.toPath() ?: when (Os.current) {
        Os.Windows -> toolboxDataLocation / "cache"
        Os.Mac -> home / "Library/Caches/JetBrains/$toolboxDirName"
        Os.Linux -> {
            // An unset or blank XDG_CACHE_HOME falls back to home/.cache. For a home of /home/u
            // and toolboxDirName "Toolbox", this gives /home/u/.cache/JetBrains/Toolbox.
            val xdgCacheHome = System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: (home / ".cache")
            xdgCacheHome / "JetBrains" / toolboxDirName
        }
    }
    val toolboxBackupDir = toolboxCacheLocation / "backup"
    final override val applicationDir = System.getProperty("toolbox.application.path")?.toPath() ?: when (Os.current) {
        // The non-null assertion on parent throws if the path has no parent. On Mac, a working
        // directory of /a/b/c yields /a.
        Os.Windows -> getApplicationExecutable().parent!!
        Os.Mac -> System.getProperty("user.dir")!!.toPath().parent!!.parent!!
        Os.Linux -> System.getProperty("user.dir")!!.toPath()
    }
    /**
     * A getter, so the override property is re-read on every access.
     */
    val desktopLocation
        get() = System.getProperty("toolbox.desktopLocation.path")?.toPath() ?: (home / "Desktop")

    /**
     * Lazy, so the Linux branch throws IllegalStateException only when this is first read, not
     * during construction.
     */
    val applicationFile: Path by lazy {
        System.getProperty("toolbox.applicationFile.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> applicationDir / "jetbrains-toolbox"
            Os.Mac -> applicationDir / "Contents" / "MacOS" / "jetbrains-toolbox"
            Os.Linux -> error("applicationFile is not implemented on linux")
        }
    }

    private val debApplicationsDir: Path = "/usr/share/applications".toPath()

    val okioTempDir: Path = System.getProperty("java.io.tmpdir").toPath()

    /**
     * Recomputed on each read. XDG "applications" subfolders are kept only if they exist, while
     * the two fixed entries are appended unchecked. When /usr/share appears in XDG_DATA_DIRS,
     * /usr/share/applications can therefore appear twice.
     */
    val applicationDirs: List<Path>
        get() = getXdgDataDirs().map { it / "applications" }.filter { fileSystem.exists(it) } + applicationsLocationFile + debApplicationsDir

    override val toolboxSystemDataLocation: Path
        get() = System.getProperty("toolbox.systemDataLocation.path")?.toPath() ?: when (Os.current) {
            Os.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData").toPath() / "JetBrains/$toolboxDirName"
            Os.Mac -> "/Library/Application Support/JetBrains/$toolboxDirName".toPath()
            // The directory name is lowercased, so "Toolbox" gives /usr/share/jetbrains-toolbox.
            Os.Linux -> "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
        }

    /**
     * A utility to find XDG data directories.
     */
    private fun getXdgDataDirs(): List<Path> {
        val dataDirs = System.getenv("XDG_DATA_DIRS")
        // An unset or empty variable yields the two defaults, and these are not checked for
        // existence.
        return if (dataDirs.isNullOrEmpty()) {
            listOf("/usr/local/share", "/usr/share").map { it.toPath() }
        } else {
            // Keeps non-empty absolute entries, removes duplicates, then drops those that do not
            // exist. For example, "/opt/s::rel:/opt/s" gives just /opt/s if that directory exists.
            dataDirs.split(':')
                .filter { it.isNotEmpty() && it.startsWith('/') }
                .distinct()
                .map { it.toPath() }
                .filter { it.let { name -> fileSystem.exists(name) } }
        }
    }

    /**
     * Unlike most paths here, configHome, cacheHome, dataHome and logsHome have no system property
     * override.
     */
    override val configHome: Path = when (Os.current) {
        Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: (home / "AppData/Roaming")
        Os.Mac -> home / "Library/Application Support"
        Os.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home / ".config"
    }

    override val cacheHome: Path = when (Os.current) {
        Os.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: (home / "AppData/Local")
        Os.Mac -> home / "Library/Caches"
        Os.Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home / ".cache"
    }

    override val dataHome: Path = when (Os.current) {
        // Reads configHome, so it must stay below it. logsHome depends on cacheHome the same way.
        Os.Windows, Os.Mac -> configHome
        Os.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home / ".local/share"
    }

    override val logsHome: Path = when (Os.current) {
        Os.Windows, Os.Linux -> cacheHome
        Os.Mac -> home / "Library/Logs"
    }


    /**
     * The when picks the base directory, and "JetBrains/VSCode" is appended to whichever branch
     * wins. Both appData and configLocationFile are declared above, so they are already set when
     * this runs.
     */
    override val vSCodeConfigDir: Path = when (Os.current) {
        Os.Windows, Os.Mac -> appData
        Os.Linux -> configLocationFile
    } / "JetBrains/VSCode"
}
