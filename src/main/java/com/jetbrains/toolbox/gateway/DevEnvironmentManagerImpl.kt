/*
 * Holds the loaded environment providers in a state flow; adding replaces a provider of the same
 * id, and removing drops it from the list first, then closes it later on the IO dispatcher in the
 * given scope.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The providers of the loaded plugins; a removed provider is closed in the background. */
class DevEnvironmentManagerImpl(private val scope: CoroutineScope) : DevEnvironmentManager {
    private val providersState = MutableStateFlow<List<DevEnvironmentProvider>>(emptyList())
    override val providers: StateFlow<List<DevEnvironmentProvider>> = providersState

    override fun addProvider(provider: DevEnvironmentProvider) {
        // Filtering by id keeps ids unique: re-adding id "a" drops the old entry and appends the
        // new one at the end.
        providersState.update { list -> list.filterNot { it.id == provider.id } + provider }
    }

    override fun removeProvider(provider: DevEnvironmentProvider) {
        providersState.update { it - provider }
        scope.launch(Dispatchers.IO) {
            runCatching { provider.close() }.onFailure { Logger.warn(it) { "Closing provider ${provider.id} failed" } }
        }
    }
}
