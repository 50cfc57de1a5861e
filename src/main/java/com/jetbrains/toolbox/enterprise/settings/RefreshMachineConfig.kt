/*
 * Delegates the machine configuration refresh to the enterprise machine config refresher.
 */
package com.jetbrains.toolbox.enterprise.settings

internal suspend fun EnterpriseSettingsRefresher.refreshMachineConfig() {
	enterpriseMachineConfigRefresher.refresh()
}
