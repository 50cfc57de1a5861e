package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The page of one remote-environment provider: its environments and its forms.
 */
interface DevEnvironmentProviderViewModel {
    fun getState(): StateFlow<ProviderViewState>
    fun refreshProviderPage(uiCoroutineScope: CoroutineScope)
    fun toggleNewEnvironmentForm()
    fun notifyProviderVisible(visible: Boolean)

    /**
     * Marks the environment visible until the returned handle is closed.
     */
    fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable
    suspend fun showGenericError(throwable: Throwable): SnackbarResult?

    /** The view model of one of the provider's environments, kept while [scope] lives. */
    suspend fun environmentView(devEnvironmentId: DevEnvironmentId, scope: CoroutineScope): DevEnvironmentViewModel
    fun installPluginUpdate()
}
