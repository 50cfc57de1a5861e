package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Applies the organisation configuration to a tool in steps, in list order, each on the tool the previous one
 * returned. The channel gets its enterprise extension and the tool its app type first; the steps run with the
 * statistics context of the refresh that built them.
 */
class EnterpriseMultistepToolConfigurator(
    private val steps: List<EnterpriseToolConfigurationStep>,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    private val fusContext: EnterpriseFusContext? = null,
) : ToolReconfigurator {
    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance = withContext(fusContext ?: EmptyCoroutineContext) {
        val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
        Logger.info("Begin TBE multistep configuration for $toolName. Number of steps=${steps.size}")
        val prepared = enterpriseAppTypeProvider.updateToolExtensionAppType(
            toolInstance.copy(channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel))
        )
        steps.fold(prepared) { acc, step -> step.execute(acc) }.also {
            Logger.info("Finish TBE multistep configuration for $toolName")
        }
    }
}
