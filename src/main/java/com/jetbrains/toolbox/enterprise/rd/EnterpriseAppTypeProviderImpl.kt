/*
 * Maps a JetBrains Client install to the tool id of the IDE it belongs to.
 * updateToolExtensionAppType looks that id up in the available builds or tools and writes it into
 * the tool's EnterpriseToolExtension, returning a copied ToolInstance. provideAppTypeFromExtension
 * later reads that id back, so the update has to run first for a client to report the IDE's id
 * rather than its own.
 */
package com.jetbrains.toolbox.enterprise.rd

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import org.tinylog.Logger

internal class EnterpriseAppTypeProviderImpl(
    private val availableToolsFacade: AvailableToolsFacade
) : EnterpriseAppTypeProvider {

    override suspend fun updateToolExtensionAppType(toolInstance: ToolInstance): ToolInstance {
        // JetBrains Client has no app type of its own: resolve the tool id of the underlying IDE
        // and store it in the enterprise extension of the installed tool.
        if (toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient) return toolInstance
        val enterpriseToolExtension = toolInstance.tool.enterpriseExtension
        // An id that is already stored is kept, so repeated calls do no lookup and return the same
        // instance.
        if (enterpriseToolExtension?.toolId != null) return toolInstance

        // Look up by build number first, falling back to the tool name
        val availableTool = availableToolsFacade.builds
            .queryBuildOrNull(BuildPredicate.withJbClient(toolInstance.tool.buildNumber))?.tool
            ?: availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolName(toolInstance.tool.toolName))
        // Stays null when neither lookup finds a tool, and that null is then stored in the
        // extension.
        val toolId = availableTool?.toolId
        // A match that is itself the client carries no IDE id, so nothing is stored.
        if (toolId == WellKnownApplications.jetBrainsClient) return toolInstance

        val tool = toolInstance.tool
        val hasEnterpriseExtension = tool.extensions.any { it is EnterpriseToolExtension }

        val newTool = when {
            // Set toolId for JB client tool
            hasEnterpriseExtension && tool.extensions.none { it is EnterpriseToolExtension } -> {
                tool.copy(extensions = tool.extensions + EnterpriseToolExtension(null, toolId))
            }
            // Update toolId in existing extension
            hasEnterpriseExtension -> {
                // Only the toolId of each EnterpriseToolExtension changes; other extensions and
                // their order are kept.
                val updatedExtensions = tool.extensions.map { extension ->
                    when (extension) {
                        is EnterpriseToolExtension -> extension.copy(toolId = toolId)
                        else -> extension
                    }
                }
                tool.copy(extensions = updatedExtensions)
            }
            // Add new extension
            else -> {
                tool.copy(extensions = tool.extensions + EnterpriseToolExtension(null, toolId))
            }
        }
        return toolInstance.copy(tool = newTool)
    }

    override fun provideAppTypeFromExtension(toolInstance: ToolInstance): ToolId {
        val enterpriseToolExtension = toolInstance.tool.enterpriseExtension
        val extensionAppType = enterpriseToolExtension?.toolId
        // A stored id wins over the tool's own id, so a client whose extension holds an IDE id
        // reports that IDE.
        extensionAppType?.let { return it }
        if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            // The Throwable only attaches the caller's stack trace to the warning; nothing is
            // thrown.
            Logger.warn(Throwable()) { "Providing JetBrainsClient as there is no appType populated in ToolExtension. Consider populating the value as IDE Services settings cannot be provisioned" }
        }
        return toolInstance.tool.toolId
    }
}
