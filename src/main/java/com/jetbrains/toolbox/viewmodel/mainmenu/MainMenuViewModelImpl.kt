/*
 * Schedules a refresh of the application list, then of each environment in the current provider
 * snapshot.
 */
package com.jetbrains.toolbox.viewmodel.mainmenu

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.gateway.DevEnvironmentManager

class MainMenuViewModelImpl(private val applicationsRefresher: ApplicationsRefresher, private val devEnvironmentManager: DevEnvironmentManager) : MainMenuViewModel {

    override suspend fun scheduleAllEnvironmentsRefresh(reason: ModelUpdateReason) {
        applicationsRefresher.scheduleApplicationsListRefresh(reason)
        // Null environment lists count as empty, and environments without raw interfaces are
        // skipped.
        devEnvironmentManager.providers.value
            .flatMap { it.environments.value ?: emptyList() }
            .mapNotNull { it.rawInterfaces.value }
            .forEach { it.toolboxRefreshService.scheduleRefresh() }
    }
}
