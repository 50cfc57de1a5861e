/*
 * Turns an enterprise tool update into the data behind an IDE restart prompt.
 * composeNotificationPayload dispatches on the update type. An Update is deduplicated, classed as
 * forced or default, summarised in newline-separated translated details text, and split into
 * plugin and VM option lists. A Clearing yields a fixed left-the-organization message with every
 * list empty. composeOldNotificationPayload maps the same update onto the older
 * IntelliJApiNotification shape, and the only shared state is the caption, translated once at
 * construction.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.DisabledPluginValue
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.RequiredPluginValue
import com.jetbrains.toolbox.enterprise.settings.VmOptionValue
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseRestartNotificationPayloadComposer(private val i18n: I18n) {
  /**
   * Translated once per composer and reused by both the update and the clearing payloads.
   */
  private val caption = i18n.tr("Please restart your IDE")

  fun composeNotificationPayload(updates: EnterpriseToolUpdates): EnterpriseRestartNotificationPayload {
    return when (updates) {
      is EnterpriseToolUpdates.Update -> composeUpdatePayload(updates)
      is EnterpriseToolUpdates.Clearing -> composeClearingPayload()
    }
  }

  private fun composeUpdatePayload(updates: EnterpriseToolUpdates.Update): EnterpriseRestartNotificationPayload {
    // Sorting by the forced flag puts forced entries first, so distinctBy, which keeps the first
    // of each key, prefers them: a non-forced -Xmx2g followed by a forced -Xmx2g leaves only the
    // forced one. A null list stays null and counts as nothing provisioned.
    val vmOptions = updates.vmOptions?.sortedByDescending { it.provisionMode.isForced }?.distinctBy { it.option.value }
    val predefinedVmOptions = updates.predefinedVmOptions?.distinct()
    val disabledPlugins = updates.disabledPlugins?.sortedByDescending { it.forced }?.distinctBy { it.value }
    val notDisabledPlugins = updates.notDisabledPlugins?.sortedByDescending { it.forced }?.distinctBy { it.value }
    // The key pairs the plugin id with its version, so one id requested at two versions survives
    // twice, and that id then appears twice in the joined text and in enablePluginIds.
    val requiredPlugins = updates.requiredPlugins?.sortedByDescending { it.enterpriseSetting.forced }
      ?.distinctBy { it.enterpriseSetting.value to it.version?.value }

    // FORCE_RESTART when any surviving VM option or plugin entry is forced; predefined VM options
    // never affect the kind, and null or empty lists count as not forced.
    val kind = listOf(
      vmOptions?.any { it.provisionMode.isForced } == true,
      disabledPlugins?.any { it.forced } == true,
      notDisabledPlugins?.any { it.forced } == true,
      requiredPlugins?.any { it.enterpriseSetting.forced } == true
    ).any { it }.let {
      if (it) {
        EnterpriseRestartNotificationKind.FORCE_RESTART
      }
      else {
        EnterpriseRestartNotificationKind.DEFAULT
      }
    }

    val hasVmOptions = vmOptions?.isNotEmpty() == true
    val hasPredefinedVmOptions = predefinedVmOptions?.isNotEmpty() == true
    val hasDisabledPlugins = disabledPlugins?.isNotEmpty() == true
    val hasNotDisabledPlugins = notDisabledPlugins?.isNotEmpty() == true
    val hasRequiredPlugins = requiredPlugins?.isNotEmpty() == true

    // An option whose provision mode is neither an add nor a remove operation lands in neither
    // list, yet still counts toward hasVmOptions.
    val enterpriseVmOptionsToAddList = vmOptions?.filter { it.provisionMode.isAddOperation }?.joinToString(", ") {
      it.option.value
    }
    val enterpriseVmOptionsToRemoveList = vmOptions?.filter { it.provisionMode.isRemoveOperation }?.joinToString(", ") {
      it.option.value
    }
    val disabledPluginsList = disabledPlugins?.joinToString(", ") { it.value }
    val notDisabledPluginsList = notDisabledPlugins?.joinToString(", ") { it.value }
    val requiredPluginsList = requiredPlugins?.joinToString(", ") { it.enterpriseSetting.value }

    val details = buildString {
      if (hasRequiredPlugins) {
        // The non-null assertion holds because hasRequiredPlugins is only true for a non-null
        // list; the same pairing backs the assertions in the sections below.
        appendDetail(
          this,
          i18n.tr("The following plugins will be installed: {{requiredPlugins}}.", "requiredPlugins" to requiredPluginsList!!)
        )
      }

      if (hasDisabledPlugins) {
        appendDetail(
          this,
          i18n.tr("The following plugins will be disabled: {{disabledPlugins}}.", "disabledPlugins" to disabledPluginsList!!)
        )
      }

      if (hasNotDisabledPlugins) {
        appendDetail(
          this,
          i18n.tr("The following plugins will be enabled: {{notDisabledPlugins}}.", "notDisabledPlugins" to notDisabledPluginsList!!)
        )
      }

      // If every provisioned option is a removal, the add list joins to an empty string and this
      // line is skipped.
      if (hasVmOptions && enterpriseVmOptionsToAddList?.isNotEmpty() == true) {
        appendDetail(
          this,
          i18n.tr("The following VM Options will be applied: {{vmOptions}}.", "vmOptions" to enterpriseVmOptionsToAddList)
        )
      }

      if (hasVmOptions && enterpriseVmOptionsToRemoveList?.isNotEmpty() == true) {
        appendDetail(
          this,
          i18n.tr("The following VM Options will be removed: {{vmOptions}}.", "vmOptions" to enterpriseVmOptionsToRemoveList)
        )
      }

      // Predefined options are only reported when no explicit VM options are provisioned
      if (!hasVmOptions && hasPredefinedVmOptions) {
        val predefinedVmOptionsList = predefinedVmOptions!!.joinToString(", ")
        appendDetail(
          this,
          i18n.tr("The following VM Options will be applied: {{vmOptions}}.", "vmOptions" to predefinedVmOptionsList)
        )
      }
    }

    return EnterpriseRestartNotificationPayload(
      kind = kind,
      caption = caption,
      details = details,
      enablePluginIds = requiredPlugins?.map { it.enterpriseSetting.value } ?: emptyList(),
      disablePluginIds = disabledPlugins?.map { it.value } ?: emptyList(),
      notDisablePluginIds = notDisabledPlugins?.map { it.value } ?: emptyList(),
      changedVmOptions = (vmOptions.orEmpty().filter {
        it.provisionMode.isAddOperation
      }.map { it.option.value } + predefinedVmOptions.orEmpty()).distinct().map { VmOptionValue(it) },
      removedVmOptions = vmOptions.orEmpty().filter {
        it.provisionMode.isRemoveOperation
      }.map { it.option.value }.distinct().map { VmOptionValue(it) },
      enablePlugins = requiredPlugins?.map {
        RequiredPluginValue(
          id = it.enterpriseSetting.value,
          version = it.version?.value
        )
      } ?: emptyList(),
      disablePlugins = disabledPlugins?.map { DisabledPluginValue(id = it.value) } ?: emptyList()
    )
  }

  /**
   * Adds a newline only before the second and later entries, so the details text has no leading or
   * trailing newline and stays empty when no section applies.
   */
  private fun appendDetail(details: StringBuilder, detail: String) {
    if (details.isNotEmpty()) {
      details.append("\n")
    }

    details.append(detail)
  }

  /**
   * The details text is a fixed English sentence passed without i18n.tr, while the caption stays
   * translated.
   */
  private fun composeClearingPayload(): EnterpriseRestartNotificationPayload =
    EnterpriseRestartNotificationPayload(
      kind = EnterpriseRestartNotificationKind.DEFAULT,
      caption = caption,
      details = "You have left the organization. Please restart your IDE to finish applying the changes to ensure that the IDE runs consistently.",
      enablePluginIds = emptyList(),
      disablePluginIds = emptyList(),
      notDisablePluginIds = emptyList(),
      changedVmOptions = emptyList(),
      removedVmOptions = emptyList(),
      enablePlugins = emptyList(),
      disablePlugins = emptyList()
    )

  /**
   * Builds the older notification shape from the raw update lists, without the forced-first
   * deduplication or restart-kind classification used above; a Clearing maps to a
   * NotificationPayload with all defaults.
   */
  fun composeOldNotificationPayload(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): IntelliJApiNotification {
    // The toolbox field carries this fixed label whatever the update.
    val buildNumber = BuildNumber("Toolbox Enterprise")
    val payload = when (updates) {
      is EnterpriseToolUpdates.Update -> NotificationPayload(
        requiredPlugins = updates.requiredPlugins?.map { PluginInfo(PluginId(it.enterpriseSetting.value), null) }?.toSet() ?: emptySet(),
        disabledPlugins = updates.disabledPlugins?.map { PluginInfo(PluginId(it.value), null) }?.toSet() ?: emptySet(),
        vmoptions = updates.vmOptions != null || updates.predefinedVmOptions != null
      )
      is EnterpriseToolUpdates.Clearing -> NotificationPayload()
    }
    return IntelliJApiNotification(
      toolbox = buildNumber,
      tool = toolInstance.tool.versionName,
      payload = payload
    )
  }
}
