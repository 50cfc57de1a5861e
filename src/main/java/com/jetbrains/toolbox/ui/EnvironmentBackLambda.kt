/*
 * Logs a warning with the environment id and loading flag, then navigates back one screen.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.tinylog.kotlin.Logger

private class EnvironmentBackLambda(
    private val id: DevEnvironmentId,
    private val isLoading: Boolean,
    private val navigator: Navigator,
) {
    operator fun invoke() {
        Logger.warn("GatewayEnvironment: backing because environment(id=$id) still null after grace; loading state: $isLoading")
        // Logging comes first, so the warning is written even if back() throws.
        navigator.back()
    }
}
