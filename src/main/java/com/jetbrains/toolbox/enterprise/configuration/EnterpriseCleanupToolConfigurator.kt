/*
 * Removes enterprise configuration from a tool instance. If either the channel or the tool carries
 * an enterprise extension, the injected cleanup steps run in list order, and each step receives
 * the instance the previous one returned. The modifier then strips the channel's extension, and
 * every EnterpriseToolExtension is dropped from the tool. Instances with neither extension come
 * back unchanged and no step runs.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class EnterpriseCleanupToolConfigurator(
  private val steps: List<EnterpriseToolConfigurationStep>,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : ToolReconfigurator {
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    // The early exit needs both checks to find nothing, so an extension on only the channel or
    // only the tool still triggers cleanup.
    if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) == null &&
        toolInstance.tool.enterpriseExtension == null
    ) {
      return toolInstance
    }

    val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
    Logger.info("Begin TBE multistep cleanup configuration for $toolName. Number of steps=${steps.size}")
    // With an empty step list, fold returns the original instance, which still gets stripped
    // below.
    val configuredInstance = steps.fold(toolInstance) { toolInstanceAcc, step ->
      step.execute(toolInstanceAcc)
    }
    Logger.info("Finish TBE multistep cleanup configuration for $toolName")
    return configuredInstance.copy(
      channel = enterpriseChannelExtensionModifier.withoutExtension(configuredInstance.channel),
      tool = configuredInstance.tool.copy(
        extensions = configuredInstance.tool.extensions.filterNot { it is EnterpriseToolExtension },
      ),
    )
  }
}
