/*
 * Works out which enterprise VM options still need to be written to a tool's VM options file. It
 * locates the file and reads its current options and the enterprise options recorded on the tool's
 * channel. It passes the requested options through the preprocessor, then keeps only the additions
 * or removals that would change something. It also checks separately whether each predefined
 * system option is already present. Enterprise changes take priority in the result, and missing
 * predefined options are reported only when there are no enterprise changes.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseVmOptionsChangesCalculator(
  private val vmOptionsManager: VmOptionsManager,
  private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
  private val vmOptionsPreprocessor: EnterpriseVmOptionsPreprocessor,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val vmOptionsUtil: VmOptionsUtil,
) {
  sealed class Result {
    data class Changes(val vmOptions: List<EnterpriseVmOption>) : Result()
    data class ChangesInPredefinedOptions(val vmOptions: List<String>) : Result()
    data object NoChanges : Result()
    data object MissingVmOptionsFile : Result()
  }

  suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseVmOptions: VmOptionsV2,
    configPath: Path,
  ): Result {
    // Without a path there is nothing to compare against, so the calculation stops here with
    // MissingVmOptionsFile.
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: run {
      Logger.warn("Can't calculate VM options changes. VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
      return Result.MissingVmOptionsFile
    }
    Logger.info("Filtering out TBE VM options to apply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val existingVmOptions = vmOptionsProvider.options

    // Options recorded on the channel's enterprise extension; when there is no extension, every
    // requested option is treated as never applied before.
    val extension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
    val existingEnterpriseVmOptions = extension?.enterpriseVmOptions ?: emptyList()

    val processedEnterpriseVmOptions = vmOptionsPreprocessor.process(
      enterpriseVmOptions.enterpriseVmOptions, existingVmOptions, existingEnterpriseVmOptions
    )

    // UNKNOWN modes are dropped, so they never appear in Changes.
    val enterpriseVmOptionsChanges = processedEnterpriseVmOptions.filter {
      when (it.provisionMode) {
        ProvisionMode.ADD_ONCE,
        ProvisionMode.ADD_PERMANENTLY,
          -> {
          shouldApplyVmOption(it, existingVmOptions, existingEnterpriseVmOptions)
        }

        ProvisionMode.REMOVE_ONCE,
        ProvisionMode.REMOVE_PERMANENTLY,
          -> {
          shouldRemoveVmOption(it, existingVmOptions, existingEnterpriseVmOptions)
        }

        ProvisionMode.UNKNOWN -> false
      }
    }

    // Predefined options are checked against the file using list equality, independently of the
    // enterprise options above, and reported as strings.
    val unappliedPredefinedVmOptions = mutableListOf<String>()
    val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
    predefinedVmOptions.forEach { predefinedVmOption ->
      if (!existingVmOptions.contains(predefinedVmOption)) {
        unappliedPredefinedVmOptions.add(predefinedVmOption.toString())
      }
    }

    // Any enterprise change wins even if predefined options are also missing; otherwise, missing
    // predefined options are reported, or else NoChanges.
    return if (enterpriseVmOptionsChanges.isEmpty()) {
      if (unappliedPredefinedVmOptions.isNotEmpty()) {
        Result.ChangesInPredefinedOptions(unappliedPredefinedVmOptions)
      } else {
        Result.NoChanges
      }
    } else {
      Result.Changes(enterpriseVmOptionsChanges)
    }
  }

  /**
   * With no option of the same kind in the file, the option is applied when it is forced or not
   * yet recorded on the channel. With one present, it is applied only if the values differ and the
   * option is forced or unrecorded. For example, a file property with value 1 against an
   * unrecorded request for value 2 yields true.
   */
  private fun shouldApplyVmOption(
    enterpriseVmOptionToAdd: EnterpriseVmOption,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>,
  ): Boolean {
    val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.option.value)
    val existingVmOption = existingVmOptions.firstOrNull { it.isSameAs(vmOption) }
    val existingEnterpriseVmOption = existingEnterpriseVmOptions.firstOrNull { it == enterpriseVmOptionToAdd }

    return if (existingVmOption == null) {
      return enterpriseVmOptionToAdd.provisionMode.isForced || existingEnterpriseVmOption == null ||
             enterpriseVmOptionToAdd != existingEnterpriseVmOption
    } else {
      vmOption.value != existingVmOption.value &&
             (enterpriseVmOptionToAdd.provisionMode.isForced || enterpriseVmOptionToAdd != existingEnterpriseVmOption)
    }
  }

  /**
   * A removal is needed when some existing option's string form starts with the requested text and
   * the removal is forced or not yet recorded on the channel; once recorded, a non-forced removal
   * is not repeated.
   */
  private fun shouldRemoveVmOption(
    enterpriseVmOptionToRemove: EnterpriseVmOption,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>,
  ): Boolean {
    return existingVmOptions.any { it.toString().startsWith(enterpriseVmOptionToRemove.option.value) } &&
           (enterpriseVmOptionToRemove.provisionMode.isForced || !existingEnterpriseVmOptions.contains(enterpriseVmOptionToRemove))
  }
}

/** Whether [other] sets the same thing (the heap size, the same property, the same flag), whatever its value. */
private fun VmOption.isSameAs(other: VmOption): Boolean = when (this) {
  is VmOption.Xmx -> other is VmOption.Xmx
  is VmOption.System -> other is VmOption.System && other.name == name
  is VmOption.Other -> other is VmOption.Other && other.text == text
}

/**
 * The value compared in shouldApplyVmOption. For Xmx and System, the member property named value
 * takes precedence over this extension, so the getter does not recurse; Other uses its whole text.
 */
private val VmOption.value: String
  get() = when (this) {
    is VmOption.Xmx -> value
    is VmOption.System -> value
    is VmOption.Other -> text
  }
