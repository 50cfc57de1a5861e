/*
 * Gives each tool instance's channel a DotDesktopFileChannelExtension whose .desktop file name
 * holds no whitespace. configure copies the instance with a rebuilt channel. Any existing
 * extension of that type keeps its name unless the name is null or contains whitespace, in which
 * case a new one is generated. When no such extension exists, one is appended. onRefresh reruns
 * the same logic.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.getLinuxExtension
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.Path.Companion.toPath

class DotDesktopFileNameGenerator : UniversalToolConfigurator(), OsIntegration{
    /**
     * The same pattern both detects an unusable name and rewrites the generated one, so a
     * generated name always passes the check on the next refresh.
     */
    private val whiteSpaceRegex = "\\s".toRegex()
    @OptIn(ExperimentalUuidApi::class)
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        return toolInstance.copy(
            channel =
            if (toolInstance.channel.extensions.any { it is DotDesktopFileChannelExtension }) {
                toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions.map { extension ->
                        if (extension is DotDesktopFileChannelExtension) {
                            // Missing names or names containing whitespace get a freshly generated one
                            if(extension.dotDesktopFileName == null || whiteSpaceRegex.containsMatchIn(extension.dotDesktopFileName.toString())){
                                // The name is startupWmClass or else the tool name, plus a random
                                // UUID, with whitespace turned into hyphens; "My App" becomes
                                // "My-App-<uuid>.desktop".
                                DotDesktopFileChannelExtension(
                                    dotDesktopFileName = whiteSpaceRegex.replace("${getLinuxExtension((toolInstance.tool as EphemeralTool))?.startupWmClass ?: toolInstance.tool.toolName}-${Uuid.random()}.desktop", "-").toPath()
                                )
                            } else {
                                extension
                            }
                        } else {
                            extension
                        }
                    }
                )
            } else {
                // Other extensions keep their order, and the new one goes last.
                toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions + DotDesktopFileChannelExtension(
                        dotDesktopFileName = whiteSpaceRegex.replace("${getLinuxExtension((toolInstance.tool as EphemeralTool))?.startupWmClass ?: toolInstance.tool.toolName}-${Uuid.random()}.desktop", "-").toPath()
                    )
                )
            }
        )
    }
    /**
     * An accepted name is left unchanged here, so it stays the same across refreshes.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)
}
