/*
 * Follows the active enterprise account and keeps the manager's enterprise settings in step with
 * it. When there is no account, it clears the settings flow, turns the gateway flag back on in the
 * general settings and deletes the stored enterprise settings. When an account is active, it loads
 * the stored settings or falls back to defaults.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun collectAccounts(accountManager: AccountManager, manager: EnterpriseToolboxSettingsManagerImpl) {
    accountManager.enterprise.activeAccount.collect(AccountSettingsCollector(manager))
}

private class AccountSettingsCollector(private val manager: EnterpriseToolboxSettingsManagerImpl) : FlowCollector<ToolboxEnterpriseAccount?> {
    override suspend fun emit(value: ToolboxEnterpriseAccount?) {
        if (value == null) {
            with(manager) {
                _settings.value = null
                settingsManager.updateSettings {
                    it.copy(
                        internal = it.internal.copy(
                            gateway = true,
                        ),
                    )
                }

                enterpriseToolboxSettingsStorage.removeSettings()
            }
        } else {
            // A newly active account with nothing stored yet gets default settings rather than
            // null.
            manager._settings.value = manager.enterpriseToolboxSettingsStorage.getSettings() ?: EnterpriseToolboxSettings()
        }
    }
}
