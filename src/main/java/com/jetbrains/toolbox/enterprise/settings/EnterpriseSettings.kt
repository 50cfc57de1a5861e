package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One value the organisation sets (a plugin id, mostly); a forced one may not be changed by the user. */
@Serializable
data class EnterpriseSetting(
    val value: String,
    val forced: Boolean = false,
    val description: String? = null,
) {
    fun toEnterpriseSettingWithPluginInfo() = EnterpriseSettingWithPluginInfo(PluginId(value), forced, description)
}

/** A plugin setting together with what the IDE reported about the plugin when the setting was applied. */
@Serializable
data class EnterpriseSettingWithPluginInfo(
    @Serializable(with = PluginIdSerializer::class)
    val pluginId: PluginId,
    val forced: Boolean = false,
    val description: String? = null,
    @Serializable(with = BuildNumberSerializer::class)
    val pluginVersion: BuildNumber? = null,
    val vendor: String? = null,
    val origin: Origin? = null,
    val channel: String? = null,
) {
    val value: String get() = pluginId.id
    fun toEnterpriseSetting() = EnterpriseSetting(pluginId.id, forced, description)
}

/** A plugin the organisation requires, with the version it provides. */
data class EnterpriseRequiredPluginSetting(
    val enterpriseSetting: EnterpriseSetting,
    val version: BuildNumber?,
)

/** A Toolbox setting the organisation provides; a forced one is locked in the settings screen. */
@Serializable
data class EnterpriseToolboxSetting<T>(val value: T, val forced: Boolean = false)

/** The per-plugin settings of a Toolbox plugin, as the organisation sends them. */
@Serializable
data class ToolboxPluginSettingsPayload(val value: String, val forced: Boolean = false)

@Serializable
data class VmOptionValue(val value: String)

/** ONCE: applied a single time, the user may change it later; PERMANENTLY: applied on every reconfiguration. */
@Serializable
enum class ProvisionMode {
    ADD_ONCE, ADD_PERMANENTLY, REMOVE_ONCE, REMOVE_PERMANENTLY, UNKNOWN;

    /** Applied again on every reconfiguration, so a change needs a restart. */
    val isForced: Boolean get() = this == ADD_PERMANENTLY || this == REMOVE_PERMANENTLY
    val isAddOperation: Boolean get() = this == ADD_ONCE || this == ADD_PERMANENTLY
    val isRemoveOperation: Boolean get() = this == REMOVE_ONCE || this == REMOVE_PERMANENTLY
}

@Serializable
data class EnterpriseVmOption(val option: VmOptionValue, val provisionMode: ProvisionMode = ProvisionMode.UNKNOWN)

/** What the organisation configuration has put into one channel. */
@Serializable
abstract class AbstractEnterpriseChannelExtension : ChannelExtension {
    abstract val isUnmanaged: Boolean
    abstract val enterpriseVmOptions: List<EnterpriseVmOption>
    abstract val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
    abstract val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
    abstract val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>

    fun withEnterpriseVmOptions(options: List<EnterpriseVmOption>): AbstractEnterpriseChannelExtension = copyCustomized(vmOptions = options)
    fun withEnterpriseDisabledPlugins(
        disabled: List<EnterpriseSettingWithPluginInfo>?,
        notDisabled: List<EnterpriseSettingWithPluginInfo>?,
    ): AbstractEnterpriseChannelExtension = copyCustomized(disabledPlugins = disabled, notDisabledPlugins = notDisabled)
    fun withEnterpriseInstalledPlugins(plugins: List<EnterpriseInstalledPlugin>): AbstractEnterpriseChannelExtension =
        copyCustomized(enterpriseInstalledPlugins = plugins)

    /** A copy with the given parts replaced; a null [vmOptions] leaves none. */
    abstract fun copyCustomized(
        vmOptions: List<EnterpriseVmOption>? = enterpriseVmOptions,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>? = enterpriseDisabledPlugins,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = enterpriseNotDisabledPlugins,
        enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = this.enterpriseInstalledPlugins,
        isUnmanaged: Boolean = this.isUnmanaged,
    ): AbstractEnterpriseChannelExtension
}

@Serializable
@SerialName("enterprise")
data class EnterpriseChannelExtensionImpl(
    override val isUnmanaged: Boolean = false,
    override val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList(),
    override val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    override val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    override val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
) : AbstractEnterpriseChannelExtension() {
    override fun copyCustomized(
        vmOptions: List<EnterpriseVmOption>?,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>,
        isUnmanaged: Boolean,
    ) = copy(isUnmanaged, vmOptions ?: emptyList(), disabledPlugins, notDisabledPlugins, enterpriseInstalledPlugins)
}

/** The same, kept apart for the thin client of a remote IDE, which sees only what its frontend shows. */
@Serializable
@SerialName("enterprise-frontend")
data class FrontendEnterpriseChannelExtensionImpl(
    override val isUnmanaged: Boolean = false,
    override val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList(),
    override val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    override val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    override val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
) : AbstractEnterpriseChannelExtension() {
    override fun copyCustomized(
        vmOptions: List<EnterpriseVmOption>?,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>,
        isUnmanaged: Boolean,
    ) = copy(isUnmanaged, vmOptions ?: emptyList(), disabledPlugins, notDisabledPlugins, enterpriseInstalledPlugins)
}

/** Reads and rewrites the enterprise extension of a channel; one implementation per container (local or frontend). */
interface EnterpriseChannelExtensionModifier {
    fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension?
    fun withAddedExtensionIfAbsent(channel: Channel): Channel
    fun withModifiedExtension(channel: Channel, block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension): Channel
    fun withoutExtension(channel: Channel): Channel
}
