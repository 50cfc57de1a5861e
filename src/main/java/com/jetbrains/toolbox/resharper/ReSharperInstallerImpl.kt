package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ReSharperInstallerImpl(
    private val hiveManager: HiveManager,
    private val activeBuildStorage: ActiveBuildStorage,
    private val processLauncher: ProcessLauncher
) : ReSharperInstaller {
    private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    override suspend fun install(reSharperTool: ReSharperTool) {
        val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension)

        // A null record and an empty build number both count as "nothing active"; uninstall writes
        // the empty value.
        val installerArguments = if (activeBuild == null || activeBuild.value.isEmpty()) {
            Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
            reSharperTool.installerArgs.firstInstallArgs
        } else {
            Logger.info("ReSharperInstaller: current activated build is $activeBuild")
            Logger.info("ReSharperInstaller: requested to activate build ${reSharperTool.build}")

            // A repeat request for the active build returns without launching or storing anything.
            if (activeBuild == reSharperTool.build) {
                Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
                return
            }

            reSharperTool.installerArgs.subsequentInstallArgs
        }

        // The build is stored only after the installer has run; launchInstaller rethrows launch
        // failures and cancellation, so a build that was not installed is never recorded.
        launchInstaller(reSharperTool, installerArguments)
        activeBuildStorage.setActiveBuild(reSharperTool.extension, reSharperTool.build)
    }

    override suspend fun uninstall(reSharperTool: ReSharperTool) {
        // A missing record becomes an empty build number, so both cases take the early return
        // below.
        val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension) ?: BuildNumber("")

        if (activeBuild.value.isEmpty()) {
            Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
            return
        }

        Logger.info("ReSharperInstaller: current activated build is $activeBuild")
        Logger.info("ReSharperInstaller: requested to deactivate build ${reSharperTool.build}")

        // Only the build recorded as active is uninstalled; a request for any other build does
        // nothing.
        if (activeBuild != reSharperTool.build) {
            Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
            return
        }

        // The record is cleared before the uninstaller runs, so if the launch throws, the
        // extension is left with no active build.
        activeBuildStorage.setActiveBuild(reSharperTool.extension, BuildNumber(""))
        val arguments = reSharperTool.installerArgs.uninstallArgs
        launchInstaller(reSharperTool, arguments)
    }

    private suspend fun launchInstaller(reSharperTool: ReSharperTool, arguments: List<String>) {
        val hive = hiveManager.getOrUpdateHive(reSharperTool)
        // The log file argument is appended after substitution, so it is never subject to %HIVE%
        // replacement.
        val argumentsWithLogging = prepareProcessArgs(arguments, hive) +
            "/LogFile=${logsDirectory.resolve("ReSharperInstaller-${formatter.format(LocalDateTime.now())}.txt")}"

        try {
            processLauncher.launch(
                ToolParameters(workingDir = reSharperTool.installerDirectory),
                ProcessParameters(arguments = argumentsWithLogging, wait = true)
            )
        } catch (t: Throwable) {
            // Catching Throwable also catches cancellation, which is logged and rethrown
            // unchanged.
            Logger.warn(t, "Unable to run R# installer")
            throw t
        }
    }

    override suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String> {
        val hive = hiveManager.getOrUpdateHive(reSharperTool)
        // Wizard arguments get the same hive substitution but no log file, and nothing is launched
        // here.
        return prepareProcessArgs(reSharperTool.installerArgs.wizardArgs, hive)
    }

    @VisibleForTesting
    fun prepareProcessArgs(
        userProvidedArgs: List<String>,
        hive: String
    ): List<String> = userProvidedArgs.map {
        // Every %HIVE% occurrence is replaced literally, so "/Hive=%HIVE%" with hive "abc" becomes
        // "/Hive=abc". Arguments without the placeholder pass through unchanged, and an empty list
        // stays empty.
        it.replace("%HIVE%", hive)
    }
}
