/*
 * Marks the end of enterprise initial configuration by lifting the CONFIGURING_BY_ENTERPRISE
 * launch prohibition and returning the tool instance unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseInitialConfigurationEndedStep(
  private val channelId: ChannelId,
  private val launchRestrictionManager: LaunchRestrictionManager
) : EnterpriseToolConfigurationStep {
  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val toolDisplay = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
    Logger.info("Enterprise initial configuration ended for $toolDisplay")

    // The channel comes from the constructor, not from toolInstance.channel, and only the
    // prohibition with this reason is lifted.
    launchRestrictionManager.allowLaunch(channelId, LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)

    return toolInstance
  }
}
