/*
 * Logs the event, schedules an application list refresh tagged WINDOW_SHOWN, then synchronizes VM
 * options, resolving both services from the Koin scope on each call.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import kotlinx.coroutines.CoroutineScope
import org.koin.core.scope.Scope
import org.tinylog.kotlin.Logger

internal class WindowOpenedRefresh(private val koinScope: Scope) {
    /**
     * The coroutine scope parameter is not used.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        Logger.info("Refreshing feed on window open")
        koinScope.get<ApplicationsRefresher>().scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
        koinScope.get<VmOptionsSynchronizer>().synchronize()
    }
}
