package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import okio.Path
import okio.Path.Companion.toPath

/**
 * A VS Code-like editor writes its logs into "logs" under its user data folder, which sits beside
 * the program's own folder for the editor ("<base>/JetBrains/VSCode").
 */
class VsCodeLikeLogsDirectoryProvider(private val applicationInfoService: ApplicationInfoService) : ToolLogsDirectoryProvider {
    override suspend fun provideLogsDirectoryFor(tool: ToolInstance): Path? {
        val toolId = tool.tool.toolId
        if (!applicationInfoService.hasTag(toolId, VsCodeFamily)) return null
        return vsCodeLikeUserDataDirectory(toolId)?.resolve("logs")
    }
}

/** The user data folder of a VS Code-like editor (its logs, its User/settings.json), or null for another tool. */
fun vsCodeLikeUserDataDirectory(toolId: ToolId): Path? {
    val folder = when (toolId) {
        WellKnownApplications.vsCode -> "Code"
        WellKnownApplications.vsCodium -> "VSCodium"
        WellKnownApplications.cursor -> "Cursor"
        WellKnownApplications.windsurf -> "Windsurf"
        else -> return null
    }
    val base = StandardPaths.vSCodeConfigDir.parent?.parent ?: return null
    return base / folder
}

/**
 * Finds the installation of a VS Code-like editor that a Linux desktop entry starts.
 */
class VsCodeLikeLinuxDesktopFileFilter(private val providers: List<InstallationInfoProvider>) : LinuxDesktopFileFilter {
    override fun installationDirectory(entries: Map<String, String>): Path? {
        val executable = entries["Exec"]?.trim()?.removePrefix("\"")?.substringBefore('"')?.substringBefore(' ') ?: return null
        val path = executable.toPath(normalize = true)
        // The entry starts one of the editor's launchers; the installation is what the launcher's
        // relative path leaves.
        for (command in providers.flatMap { it.detectedLaunchCommands + it.detectedCliCommands }) {
            val segments = command.split('/')
            if (path.segments.takeLast(segments.size) != segments) continue
            var root: Path? = path
            repeat(segments.size) { root = root?.parent }
            return root
        }
        return null
    }
}
