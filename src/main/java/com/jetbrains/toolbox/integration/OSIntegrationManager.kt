package com.jetbrains.toolbox.integration

import okio.Path

/**
 * What the program asks of the operating system: where it is installed and logs, opening paths
 * and files, PATH, relaunching the app, and the tools' log files.
 */
interface OSIntegrationManager {
    val installationPath: Path

    val applicationExecutable: Path

    val logFile: Path

    /** The name of the system file manager, for "Show in ..." labels. */
    val fileManagerName: String

    fun openPath(path: Path)

    fun editFile(path: Path)

    fun addLocationToPath(location: Path): Boolean

    /** Starts the app again; false when it could not be launched. */
    fun runToolboxApp(): Boolean

    /** Opens the desktop's proxy settings, where it has such a dialog. */
    fun openSystemProxySettings() {}

    /** @return the tool's log file in [logsDirectory], null if it doesn't exist */
    fun toolLogFileExists(logsDirectory: Path, logName: String = "idea.log"): Path?

    /** Shows the tool's log file in the file manager; false if there is none. */
    fun locateToolLogFile(logsDirectory: Path, logName: String = "idea.log"): Boolean
}
