/*
 * Looks up the environment with the fixed id and pairs it with the loading flag.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId

private class FindEnvironmentWithLoading(private val id: DevEnvironmentId) {
    operator fun invoke(
        environments: List<DevEnvironment>,
        isLoading: Boolean
    ): Pair<DevEnvironment?, Boolean> =
        environments.find { it.id == id } to isLoading
}
