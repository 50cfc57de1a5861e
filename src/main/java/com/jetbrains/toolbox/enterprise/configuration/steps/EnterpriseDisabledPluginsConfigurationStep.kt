/*
 * Applies the enterprise disabled-plugins setting to one tool instance, with the branch chosen by
 * a changes result computed before the step runs. A missing disabled-plugins file clears the
 * enterprise record, no changes only records the setting, and real changes are first written
 * through the first matching ToolDisabledPluginsManager and then recorded. Failures while writing
 * or recording are logged, and the instance as it stood is returned, unless the coroutine was
 * cancelled.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class EnterpriseDisabledPluginsConfigurationStep(
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
  private val notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>,
  private val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
) : EnterpriseToolConfigurationStep {
  override val displayName: LocalizableString = trl("Applying disabled plugins…")


  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val toolDisplay = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
    var updatedToolInstance = toolInstance

    // Binding `changes` lets the Changes branch smart-cast and read its disabledPlugins list.
    when (val changes = disabledPluginsChanges) {
      is EnterpriseDisabledPluginsChangesCalculator.Result.MissingDisabledPluginsFile -> {
        return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(updatedToolInstance)
      }
      is EnterpriseDisabledPluginsChangesCalculator.Result.NoChanges -> {
        return enterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(
          updatedToolInstance,
          disabledPlugins,
          notDisabledPlugins
        )
      }
      is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
        Logger.info("Applying TBE disabled plugins to $toolDisplay")

        // With no matching manager, the untouched input is returned and the enterprise setting is
        // not recorded.
        val manager = toolDisabledPluginsManagers.find { it.matches(toolInstance) } ?: return toolInstance

        try {
          // An empty change list removes the stored IDs instead of saving an empty set.
          if (changes.disabledPlugins.isNotEmpty()) {
            manager.saveDisabledPluginsIds(
              updatedToolInstance,
              changes.disabledPlugins.map { PluginId(it) })
          } else {
            manager.removeDisabledPluginsIds(toolInstance)
          }
        } catch (e: Exception) {
          // If the coroutine was cancelled, this throws, so cancellation propagates instead of
          // being logged as an ordinary failure.
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Can't apply TBE disabled plugins")

          // Returning before the recording step keeps the instance from listing plugins that were
          // never written.
          return updatedToolInstance
        }

        try {
          updatedToolInstance = enterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(
            updatedToolInstance,
            disabledPlugins,
            notDisabledPlugins
          )
        } catch (e: Exception) {
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Can't apply TBE disabled plugins")

          // The assignment failed, so updatedToolInstance here is still the input instance.
          return updatedToolInstance
        }
      }
    }

    return updatedToolInstance
  }
}
