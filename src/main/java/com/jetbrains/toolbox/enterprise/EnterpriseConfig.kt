package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.QualifierValue

/** The organisation configuration in force and the file it was read from; the admin file wins over the user's. */
data class EnterpriseConfig(
    val machineConfig: TbeMachineConfig,
    val fromAdminConfig: Boolean,
    val configPath: Path,
) {
    val isAdminLevel: Boolean get() = fromAdminConfig
}

/** A configuration offered by a join link, not yet accepted. */
data class ToolboxEnterpriseMachineConfigSuggestion(val config: TbeMachineConfig)

/** Tells the admin and the user configuration file apart, as Koin qualifiers of their paths. */
enum class TbeConfigType : Qualifier {
    ADMIN, USER;

    override val value: QualifierValue get() = "TbeConfigType.$name"
}

/** The organisation this machine belongs to, if any. */
interface EnterpriseConfigManager {
    val config: StateFlow<EnterpriseConfig?>

    /** The machine configuration alone; it changes only when another organisation configuration comes in. */
    val solidConfig: StateFlow<TbeMachineConfig?>

    /** Where the configuration in force was read from. */
    val configPath: Path? get() = config.value?.configPath

    suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion)

    suspend fun leaveOrganization()
}

/** An admin configuration cannot be replaced by a link nor left from the program. */
val EnterpriseConfig?.isAdminLevelConfig: Boolean get() = this?.fromAdminConfig == true

/** The organisation hands out its own authorization, so no user login is asked for. */
fun EnterpriseConfig?.isOverriddenAuth(): Boolean = this?.machineConfig?.overriddenAuthorization != null

/** Whether the machine belongs to an organisation. */
fun EnterpriseConfigManager.isConnected(): StateFlow<Boolean> = solidConfig.mapState { it != null }

/** Sets the value by [block] and tells whether it changed. */
internal inline fun <T> MutableStateFlow<T>.updateAndReturnChanged(block: (T) -> T): Boolean {
    while (true) {
        val prev = value
        val next = block(prev)
        if (compareAndSet(prev, next)) return prev != next
    }
}
