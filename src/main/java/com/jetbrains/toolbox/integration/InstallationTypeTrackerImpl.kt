/*
 * Records how the application was started by writing the start type's enum name as UTF-8 text into
 * a marker file under the data location.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path
import okio.buffer

class InstallationTypeTrackerImpl(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths
) : InstallationTypeTracker {

    private val markerFile: Path = wellKnownPaths.toolboxDataLocation.resolve(".installation-type")

    override fun writeInstallationType(type: ApplicationStartType) {
        try {
            // Append is false, so each call replaces the earlier content; any failure is rethrown
            // as IllegalStateException naming the file.
            fileSystem.sink(markerFile, false).buffer().use {
                it.writeUtf8(type.name)
            }
        } catch (exception: Exception) {
            throw IllegalStateException("Failed to write installation type to $markerFile", exception)
        }
    }
}
