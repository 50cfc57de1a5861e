/*
 * Picks how to create a launcher from the tool's app type. IntelliJ-based tools always get a
 * generated script. Air tools get a script on Windows and a symlink on Linux and Mac. Each creator
 * is built lazily on first use and reused for later calls, and every successful creation is logged
 * at debug level.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ShellLauncherCreatorImpl(
        private val applicationFullNameVersion: String,
        private val intellijLauncherGenerator: ShellLauncherGenerator,
        private val airExecutableResolver: ExecutableResolver,
        private val fileSystem: FileSystem) : ShellLauncherCreator {

    private val intellijLauncherCreator by lazy {
        ScriptCreator(intellijLauncherGenerator, fileSystem)
    }

    /**
     * Os.current is read only once, when the first Air launcher is requested, and the when has no
     * else branch, so it must cover every Os value.
     */
    private val airLauncherCreator by lazy {//create symlink if possible for air launchers
        when (Os.current) {
            Os.Windows -> {
                ScriptCreator(WindowsCommonLauncherGenerator(applicationFullNameVersion, airExecutableResolver), fileSystem)
            }
            Os.Linux, Os.Mac -> {
                SymlinkCreator(airExecutableResolver, fileSystem)
            }
        }
    }

    /**
     * The debug line is written only if createLauncher returns normally; an exception from the
     * chosen creator skips it.
     */
    override fun createLauncher(tool: ToolInfo, file: Path) = getCreator(tool.appType).createLauncher(tool, file).also {
        Logger.debug("Shell script for $tool is created: $file")
    }

    /**
     * Exhaustive over AppType, so adding an enum value forces a new branch here.
     */
    private fun getCreator(type: ToolInfo.AppType): ShellLauncherCreator = when (type) {
        ToolInfo.AppType.IntellijBased -> intellijLauncherCreator
        ToolInfo.AppType.Air -> airLauncherCreator
    }
}
