package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.getCurrentProcessPid
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Updates the program itself: the new build, unpacked in the state's directory, is started in
 * install mode (`--install`), copies itself over the running installation and starts from there,
 * while this process exits. When the new build cannot be started, Failed is answered.
 */
class SelfUpdateStateWorker(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val processLauncher: ProcessLauncher,
    private val windowManager: WindowManager,
    private val os: Os,
    private val exitTrigger: ExitTrigger,
    private val osIntegrationManager: OSIntegrationManager,
    private val plistResolver: PlistResolver?,
) : ChannelStateWorker<SelfUpdate> {

    override val state: KClass<SelfUpdate>
        get() = SelfUpdate::class

    override suspend fun handle(state: SelfUpdate): ChannelEvent {
        val executable = findExecutable(state.unpackedDirectory)
        if (executable == null) {
            Logger.error("No executable of the new build in ${state.unpackedDirectory}")
            return ChannelEvent.Failed()
        }
        val arguments = buildList {
            add("--install")
            add("--install-source=${state.unpackedDirectory}")
            add("--install-target=${osIntegrationManager.installationPath}")
            add("--wait-for-pid=${getCurrentProcessPid()}")
            if (commandLine.isMinimize || state.channel.autoUpdate) add("--minimize")
        }
        Logger.info("Starting $executable ${arguments.joinToString(" ")} to update the program")
        val process = try {
            processLauncher.launch(
                ToolParameters(installationDirectory = executable.parent ?: state.unpackedDirectory, command = executable),
                ProcessParameters(arguments = arguments),
            )
        } catch (e: Exception) {
            Logger.error(e, "Failed to start $executable")
            null
        }
        if (process == null) {
            return ChannelEvent.Failed()
        }
        windowManager.hideWindow()
        exitTrigger.exit("self update to ${state.build.build.id}")
    }

    /**
     * The launcher of the new build has the running one's name: in the build's bin directory, at
     * its top, or (on macOS) the one the app bundle's Info.plist names.
     */
    private fun findExecutable(directory: Path): Path? {
        if (os == Os.Mac && plistResolver != null) {
            val bundle = fileSystem.listOrNull(directory)?.firstOrNull { it.name.endsWith(".app") } ?: directory
            plistResolver.resolveExecutablePath(bundle)?.let { return it }
        }
        val name = osIntegrationManager.applicationExecutable.name
        return listOf(directory / "bin" / name, directory / name).firstOrNull { fileSystem.exists(it) }
    }
}
