package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import okio.Path
import java.io.File

/**
 * Operations delegated to the host operating system, such as opening URLs, paths and files,
 * finding tool log files and changing PATH.
 */
interface OSIntegrationManager {
    fun openUrl(string: String)

    fun openLogFile()

    /**
     * Finds and returns the tool's log file path if it exists
     *
     * @return path to the tool's log file, null if doesn't exist
     */
    fun toolLogFileExists(fileAcceptor: File, logName: String = "idea.log"): Path?

    fun locateToolLogFile(fileAcceptor: File, logName: String = "idea.log"): Boolean

    fun openPath(path: String)

    fun openEventLog(installedItemPath: String)

    fun editFile(filePath: String)

    fun getFileManagerName(): String

    fun openSystemProxySettings()

    fun getOldPaths(currentDefaults: List<String>): List<Pair<String, File>>

    fun getOldConfigPaths(currentDefaults: List<String>, config: IntelliJConfiguration): List<String>

    fun addLocationToPath(location: File): Boolean
}
