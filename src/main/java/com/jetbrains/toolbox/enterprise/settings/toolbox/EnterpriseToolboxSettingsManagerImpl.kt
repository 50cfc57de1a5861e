/*
 * Holds Toolbox's enterprise settings, exposes them with defaults filled in, derives which user
 * settings are locked, and pushes applied enterprise settings into the general settings. The
 * constructor launches account collection in the given scope, and that collection writes _settings
 * whenever the account changes. applySettings also writes _settings, but only after merging the
 * values into settingsManager and persisting them. Consumers read only the non-null settings state
 * and the lockedSettings set derived from it.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseToolboxSettingsManagerImpl(
    accountManager: AccountManager,
    val settingsManager: SettingsManager,
    val enterpriseToolboxSettingsStorage: EnterpriseToolboxSettingsStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseToolboxSettingsManager, LockedSettingsContributor {

    /**
     * Null means there is no enterprise account or nothing has been loaded. It is written by the
     * account collector and by applySettings, and it is internal so the collector in this package
     * can reach it.
     */
    internal val _settings = MutableStateFlow<EnterpriseToolboxSettings?>(null)
    // Without an organisation account the defaults stand, and they force nothing.
    override val settings: StateFlow<EnterpriseToolboxSettings> = _settings.mapState { it ?: EnterpriseToolboxSettings() }

    /**
     * Only the four update and statistics flags can lock a setting. Gateway, multi-window and
     * custom-header settings never appear here, even when forced.
     */
    override val lockedSettings: StateFlow<Collection<LockedSetting>> = settings.mapState {
        buildSet {
            if (it?.updateToolboxAutomatically?.forced == true) {
                add(LockedSetting.InstallUpdatesAutomatically)
            }
            if (it?.updateToolsAutomatically?.forced == true) {
                add(LockedSetting.InstallToolUpdatesAutomatically)
            }
            if (it?.updateToolboxPluginsAutomatically?.forced == true) {
                add(LockedSetting.UpdateToolboxPluginsAutomatically)
            }
            if (it?.sendAnonymousUserStatistics?.forced == true) {
                add(LockedSetting.SendStatistics)
            }
        }
    }

    init {
        // Collection runs for the scope's lifetime, so the manager follows account changes from
        // construction on.
        coroutineScope.launch {
            collectAccounts(accountManager, this@EnterpriseToolboxSettingsManagerImpl)
        }
    }

    override fun applySettings(settings: EnterpriseToolboxSettings) {
        coroutineScope.launch {
            // This read happens before the save below, so it returns the previously applied values
            // that decide which fields still need pushing.
            val appliedSettings = enterpriseToolboxSettingsStorage.getSettings()

            // A setting is applied when it is forced or differs from the previously applied enterprise value
            settingsManager.updateSettings {
                // Suppose the previously applied value is true and the new value is true but not
                // forced: takeIf yields null and the user's own choice stays. If the new value is
                // false, or it is forced, it overwrites the user's value. A null enterprise
                // setting always keeps the user's value.
                val update = it.update.copy(
                    installAutomatically = settings.updateToolboxAutomatically.takeIf { it?.forced == true || appliedSettings?.updateToolboxAutomatically?.value != it?.value && it != null }?.value ?: it.update.installAutomatically,
                )

                val tools = it.tools.copy(
                    updateAllAutomatically = settings.updateToolsAutomatically.takeIf { it?.forced == true || appliedSettings?.updateToolsAutomatically?.value != it?.value && it != null }?.value ?: it.tools.updateAllAutomatically,
                )
                val statistics = it.statistics.copy(
                    enabled = settings.sendAnonymousUserStatistics.takeIf { it?.forced == true || appliedSettings?.sendAnonymousUserStatistics?.value != it?.value && it != null }?.value ?: it.statistics.enabled,
                )

                val internal = it.internal.copy(
                    gateway = settings.enableGatewayIntegration.takeIf { it?.forced == true || appliedSettings?.enableGatewayIntegration?.value != it?.value && it != null }?.value ?: it.internal.gateway,
                    multiWindowMode = settings.multiWindowMode.takeIf { it?.forced == true || appliedSettings?.multiWindowMode?.value != it?.value && it != null }?.value ?: it.internal.multiWindowMode,
                )

                val plugins = it.plugins.copy(
                    autoUpdater = settings.updateToolboxPluginsAutomatically.takeIf { it?.forced == true || appliedSettings?.updateToolboxPluginsAutomatically?.value != it?.value && it != null }?.value ?: it.plugins.autoUpdater,
                )

                val dynamicCustomHeaders = settings.dynamicCustomHeadersSettings
                // Unlike the fields above, headers are applied even when the new value is null, so
                // a change to null clears all three header fields.
                val advanced = if (dynamicCustomHeaders.forced || appliedSettings?.dynamicCustomHeadersSettings?.value != dynamicCustomHeaders.value) {
                    it.advanced.copy(
                        dynamicCustomHeadersGeneratorPath = dynamicCustomHeaders.value?.generatorPath,
                        dynamicCustomHeadersUnauthorizedResponseHeader = dynamicCustomHeaders.value?.unauthorizedResponseHeaderName,
                        dynamicCustomHeadersUnauthorizedResponseHeaderValue = dynamicCustomHeaders.value?.unauthorizedResponseHeaderValue
                    )
                } else {
                    it.advanced
                }

                // Only these six groups are replaced; other groups of the general settings pass
                // through unchanged.
                it.copy(
                    advanced = advanced,
                    internal = internal,
                    update = update,
                    tools = tools,
                    statistics = statistics,
                    plugins = plugins,
                )
            }

            // Saving after the merge makes these settings the baseline for the next call's
            // comparison. Publishing last means lockedSettings changes only once the merge is
            // done.
            enterpriseToolboxSettingsStorage.saveSettings(settings)
            _settings.value = settings
        }
    }
}
