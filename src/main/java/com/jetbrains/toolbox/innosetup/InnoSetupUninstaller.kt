/*
 * Silently runs the uninstaller that Inno Setup leaves in an installation directory and maps the
 * outcome to an UninstallResult. It handles only tools that carry an InnoSetupToolExtension, which
 * the post-installer attaches.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.logs.createInstallerLogPath
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.FileSystem
import kotlin.coroutines.cancellation.CancellationException
import okio.Path

class InnoSetupUninstaller(private val processRunner: ProcessRunner,
                           private val fileSystem: FileSystem,
                           private val baseLogDir: Path) : ExternalUninstaller {
    override suspend fun uninstall(installationDirectory: Path): UninstallResult {
        // This is Inno Setup's default uninstaller name. If the file is absent, no process is
        // started and the result is UninstallerUnavailable.
        val uninstallerPath = installationDirectory.resolve("unins000.exe")
        if (!fileSystem.exists(uninstallerPath)) return UninstallResult.UninstallerUnavailable

        // The log name appends "-uninstall" to the directory name, so directory "App" gives
        // "App-uninstall".
        val log = createInstallerLogPath(fileSystem, baseLogDir, installationDirectory.name + "-uninstall")

        return try {
            processRunner.runProcessCancellable(
                    uninstallerPath,
                    listOf("/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART", "/LOG=$log")
            )
            UninstallResult.Success
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Any other failure becomes a result carrying the exception message, or "Unknown
            // error" when the message is null.
            UninstallResult.UninstallerProcessFailure(ex.message ?: "Unknown error")
        }
    }

    /**
     * True when at least one of the tool's extensions is an InnoSetupToolExtension.
     */
    override fun supports(installedTool: InstalledTool) =
            installedTool.extensions.filterIsInstance<InnoSetupToolExtension>().any()
}
