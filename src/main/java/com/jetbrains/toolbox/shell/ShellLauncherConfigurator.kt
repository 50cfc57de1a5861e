/*
 * Attaches a shell launcher extension to an installed tool when the available-tools catalogue
 * knows its id and the factory can build one. configure looks the tool up, builds the extension,
 * then either appends it or moves existing launcher extensions onto its base name, returning a
 * copied ToolInstance; onRefresh reruns the same path, so a refresh recomputes the result.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ShellLauncherConfigurator(
  private val extensionFactory: ShellLaunchersToolExtensionFactory,
  private val availableToolsFacade: AvailableToolsFacade
) : UniversalToolConfigurator(), ToolRefreshHandler {
  override val priority: ToolConfigurator.Priority get() = ToolConfigurator.Priority.HIGHEST

  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val installedTool = toolInstance.tool
    val tools = availableToolsFacade.tools
    val predicate = ToolPredicate.ByToolId(installedTool.toolId)
    // An id unknown to the catalogue, or a factory returning null on the next line, leaves the
    // instance untouched.
    val tool = tools.queryToolInfoOrNull(predicate) ?: return toolInstance
    val extension = extensionFactory.createFrom(tool) ?: return toolInstance

    val newInstalledTool =
      if (installedTool.extensions.any { it is ShellLauncherToolExtension }) {
        if (installedTool.extensions.none { it is ShellLauncherToolExtension }) {
          installedTool.copy(extensions = installedTool.extensions + listOfNotNull(extension))
        } else {
          // Existing launcher extensions keep their settings but take the new base name
          val newExtensions =
            installedTool.extensions.mapNotNull {
              // When the copy comes back null, the newly built extension takes its place, so
              // mapNotNull drops nothing here.
              if (it is ShellLauncherToolExtension)
                (it.copy(baseName = extension.baseName) ?: extension)
              else it
            }
          installedTool.copy(extensions = newExtensions)
        }
      } else {
        // The tool has no launcher extension yet, so the new one is simply appended.
        installedTool.copy(extensions = installedTool.extensions + extension)
      }

    return toolInstance.copy(tool = newInstalledTool)
  }

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)
}
