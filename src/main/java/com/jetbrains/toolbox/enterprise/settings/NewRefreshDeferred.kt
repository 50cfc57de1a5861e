/*
 * Starts a settings refresh as an async job on the refresher's coroutine scope and returns its
 * Deferred, so callers can await the Result.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.fus.getEnterpriseFusContextOrEmpty
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.platform.logging.currentMdcContext
import kotlin.Result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun EnterpriseSettingsRefresher.newRefreshDeferred(): Deferred<Result<Unit>>
{
    return coroutineScope.async(
      currentMdcContext() + getEnterpriseFusContextOrEmpty()
    ) {
        // Inside async, plain this is the coroutine scope, so this@newRefreshDeferred names the
        // refresher.
        measure(Fus.Counters.Enterprise.refresh) { with(NewRefreshDeferredRunner(this@newRefreshDeferred)) { refreshSettings() } }
    }
}
