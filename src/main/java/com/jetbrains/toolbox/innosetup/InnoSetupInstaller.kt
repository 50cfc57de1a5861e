/*
 * Runs a downloaded Inno Setup installer executable silently into a chosen destination directory
 * and writes its log under the base log directory. It accepts only builds whose package type is
 * InnoSetup.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.logs.createInstallerLogPath
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.FileSystem
import okio.Path

class InnoSetupInstaller(private val processRunner: ProcessRunner,
                         private val fileSystem: FileSystem,
                         private val baseLogDir: Path) : ExternalInstaller {
    override val supportsInPlaceUpdate: Boolean = true

    override suspend fun install(location: Path, destination: Path) {
        val log = createInstallerLogPath(fileSystem, baseLogDir, location.name)
        // The flags suppress dialogs, message boxes and reboots. /DIR sets the target folder, and
        // /LOG points the setup log at a path derived from the installer's file name.
        processRunner.runProcessCancellable(
                location,
                listOf("/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART", "/DIR=$destination", "/LOG=$log")
        )
    }

    override fun supports(toolBuild: ToolBuild) =
            toolBuild.build.type == ApplicationPackageType.InnoSetup
}
