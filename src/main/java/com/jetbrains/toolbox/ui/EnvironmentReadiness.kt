package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment

/**
 * Determines if an environment lookup has settled.
 *
 * The result is true if the environment has been found,
 * or if loading has finished.
 *
 * @param environmentAndLoadingState Pair of (environment, isLoading)
 * @return True once the environment is found or loading has finished
 */
internal suspend fun isEnvironmentReady(
    environmentAndLoadingState: Pair<DevEnvironment?, Boolean>,
): Boolean {
    // A found environment counts as settled even while loading. A missing one while loading does
    // not. A missing one after loading does, so callers must handle null.
    val (environment, loadingEnvironments) = environmentAndLoadingState
    // settled iff the environment exists within the environments list
    // or loading has finished
    return environment != null || !loadingEnvironments
}
