package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.VmOptionValue
import kotlinx.serialization.Serializable

/** What a reconfiguration changes in a tool that runs, so that the IDE can be asked to restart. */
sealed class EnterpriseToolUpdates {
    /** A null field has no change. */
    data class Update(
        val vmOptions: List<EnterpriseVmOption>? = null,
        val predefinedVmOptions: List<String>? = null,
        val disabledPlugins: List<EnterpriseSetting>? = null,
        val notDisabledPlugins: List<EnterpriseSetting>? = null,
        val requiredPlugins: List<EnterpriseRequiredPluginSetting>? = null,
        /** A plugin that the IDE has loaded must be disabled or enabled now, not at the next start. */
        val doesContainImmediateDisabledPluginsUpdate: Boolean = false,
    ) : EnterpriseToolUpdates()

    /** The organisation was left: everything it set is being removed. */
    data object Clearing : EnterpriseToolUpdates()
}

@Serializable
enum class EnterpriseRestartNotificationKind { DEFAULT, FORCE_RESTART }

@Serializable
data class RequiredPluginValue(val id: String, val version: String? = null)

@Serializable
data class DisabledPluginValue(val id: String)

/** Sent to a running IDE (tbe-restart-notification) to show why it should restart and what changes. */
@Serializable
data class EnterpriseRestartNotificationPayload(
    val kind: EnterpriseRestartNotificationKind,
    val caption: String,
    val details: String,
    val enablePluginIds: List<String>,
    val disablePluginIds: List<String>,
    val notDisablePluginIds: List<String>,
    val changedVmOptions: List<VmOptionValue>,
    val removedVmOptions: List<VmOptionValue>,
    val enablePlugins: List<RequiredPluginValue>,
    val disablePlugins: List<DisabledPluginValue>,
)
