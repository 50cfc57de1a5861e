/*
 * Deletes the leftover data folders of the tool whose id is the JetBrains Client when it is
 * uninstalled. It returns NotSupported for any other tool, for majors at or above 2024.2, or when
 * no default config directories resolve. Otherwise it deletes the plugins, logs, config and system
 * folders one by one and returns Success.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Removes product data folders of JetBrains Client 2024.1 and below, newer versions use IDE data folders.
 */
class JBClientDataUninstallHandler(
    private val fileSystem: FileSystem,
) : ToolUninstallHandler {

    /**
     * Checked with >=, so 2024.2 itself and every later major are left to the IDE's uninstall.
     */
    private val clientSharesSettingsWithIdeaSinceMajorVersion = ApplicationMajorVersion("2024.2", 20242)

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        if (toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient) {
            return UninstallResult.NotSupported
        }

        // Clients from 2024.2 on share their data folders with the IDE
        if (toolInstance.tool.majorVersion?.let { it >= clientSharesSettingsWithIdeaSinceMajorVersion } == true) {
            return UninstallResult.NotSupported
        }

        val defaultConfigDirectories = getCurrentDefaultConfigDirectories(toolInstance) ?: return UninstallResult.NotSupported

        listOf(
            defaultConfigDirectories.plugins,
            defaultConfigDirectories.logs,
            defaultConfigDirectories.config,
            defaultConfigDirectories.system,
        )
            .filterNotNull()
            .filter { it.value.isNotEmpty() }
            .forEach {
                deleteDirectory(it.expanded)
            }

        return UninstallResult.Success
    }


    private fun deleteDirectory(path: Path) {
        try {
            Logger.debug("Deleting leftover directory $path")
            fileSystem.deleteRecursively(path)
        } catch (e: IOException) {
            // Fatal errors are rethrown and end onUninstall; other IO errors are only logged, so
            // the remaining folders are still deleted and Success is still returned.
            if (e.isFatal()) throw e
            Logger.warn(e, "Unable to delete $path")
        }
    }

}
