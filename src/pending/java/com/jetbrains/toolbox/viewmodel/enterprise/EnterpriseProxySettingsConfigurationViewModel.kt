package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * The proxy page shown while joining an organisation: the proxy settings, then Continue tries the connection.
 */
interface EnterpriseProxySettingsConfigurationViewModel : SettingsViewModel.Proxy {
    val proxyConnectionStatus: StateFlow<ProxyConnectionStatus>

    /** Tries the organisation's server through the proxy as set, and goes on when it answers. */
    fun proceed()

    fun close()
}

sealed interface ProxyConnectionStatus {
    data object Idle : ProxyConnectionStatus
    data object Connecting : ProxyConnectionStatus
}
