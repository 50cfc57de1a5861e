package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * The user's settings ([SelfSettings], `<data>/.settings.json`): read at start, changed only through [updateSettings],
 * which saves them.
 */
interface SettingsManager {
    val settings: StateFlow<SelfSettings>

    fun updateSettings(transform: (SelfSettings) -> SelfSettings)

    /** The value sent in the [AdvancedSettings.apiKeyHeader] header; kept with the settings. */
    suspend fun getApiKeyHeaderValue(): String = settings.value.advanced.apiKeyHeaderValue

    suspend fun setApiKeyHeaderValue(value: String) = updateAdvancedSettings { it.copy(apiKeyHeaderValue = value) }
}

fun SettingsManager.updateInternalSettings(transform: (InternalSettings) -> InternalSettings) =
    updateSettings { it.copy(internal = transform(it.internal)) }

fun SettingsManager.updateAdvancedSettings(transform: (AdvancedSettings) -> AdvancedSettings) =
    updateSettings { it.copy(advanced = transform(it.advanced)) }
