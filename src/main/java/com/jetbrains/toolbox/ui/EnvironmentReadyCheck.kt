/*
 * Decides whether waiting can stop: the environment was found or loading has finished.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment

private class EnvironmentReadyCheck {
    operator fun invoke(state: Pair<DevEnvironment?, Boolean>): Boolean {
        val (environment, isEnvironmentListLoading) = state
        // (null, true) yields false; (null, false) yields true.
        return environment != null || !isEnvironmentListLoading
    }
}
