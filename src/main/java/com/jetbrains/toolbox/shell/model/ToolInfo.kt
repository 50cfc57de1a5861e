/*
 * Holds what launcher creation needs about a tool and builds it from a tool instance. The
 * constructor rejects relative paths, equality and hashing cover all five properties, and the
 * companion factory classifies the tool as Air or IntelliJ-based, returning null for tools that
 * match neither.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import okio.Path

/**
 * Generalized information about installed and being-installed tools
 * needed to be able to create a shell launcher.
 *
 * [launcherName] is a name which should appear in the user's way to launch
 * the tool (except extension and possibly suffix added to make launcher name
 * unique). E.g. `goland`, or `phpstorm`.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ToolInfo(
        val installDir: Path,
        val command: Path?,
        val appType: AppType,
        val launcherName: String,
        val hidden: Boolean
) {
    /**
     * installDir must always be absolute, while command may be null and must be absolute only when
     * present; a failed check throws IllegalArgumentException.
     */
    init {
        require(installDir.isAbsolute) { "installDir should contain absolute path, but '$installDir' is received" }
        require(command == null || command.isAbsolute) { "command should contain absolute path, but '$command' is received" }
    }

    /**
     * Read by ShellLauncherCreatorImpl to choose between a script and an OS-dependent Air creator.
     */
    enum class AppType {
        IntellijBased,
        Air
    }

    override fun toString(): String {
        return "ToolInfo(installDir=$installDir, command=$command, appType=$appType, launcherName=$launcherName, hidden=$hidden)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolInfo) return false

        if (installDir != other.installDir) return false
        if (command != other.command) return false
        if (appType != other.appType) return false
        if (launcherName != other.launcherName) return false
        if (hidden != other.hidden) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier hash over the same fields that equals compares, with a null
     * command adding 0, so equal instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = installDir.hashCode()
        result = 31 * result + (command?.hashCode() ?: 0)
        result = 31 * result + appType.hashCode()
        result = 31 * result + launcherName.hashCode()
        result = 31 * result + hidden.hashCode()
        return result
    }

    companion object {
        /**
         * The Air check runs first, so an Air tool counts as Air even if it also has a shell
         * launcher. For example, a tool with a non-Air id and a null shellLauncher yields null.
         */
        fun of(toolInstance: ToolInstance, launcherName: String): ToolInfo? =
            when {
                toolInstance.tool.toolId == WellKnownApplications.air -> {
                    AppType.Air
                }
                toolInstance.tool.shellLauncher != null -> {
                    AppType.IntellijBased
                }
                else -> {
                    // This return leaves of with null directly, skipping the let block, so no
                    // ToolInfo is built.
                    return null
                }
            }
                .let {
                    // The installation directory and launch command go through the init checks, so
                    // a relative path from either throws here instead of returning null.
                    ToolInfo(
                        toolInstance.channel.installationDirectory,
                        toolInstance.launchCommand,
                        it,
                        launcherName,
                        (toolInstance.tool as EphemeralTool).hidden
                    )
                }
    }
}
