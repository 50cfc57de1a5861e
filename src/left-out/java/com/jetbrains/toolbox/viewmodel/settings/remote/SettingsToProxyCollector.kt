/*
 * Maps each incoming settings value to a proxy view state built from its proxy section, with the
 * type converted by the model, and forwards it downstream.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.FlowCollector

class SettingsToProxyCollector<T>(
    private val downstream: FlowCollector<SettingsViewState.Proxy>,
    private val model: RemoteProxySettingsViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a SettingsDto throws ClassCastException here, before anything is
        // emitted.
        val settings = value as SettingsDto
        // Port 0 becomes an empty string. The password is not read from the DTO, so it stays empty
        // while hasPassword is true.
        val proxy = SettingsViewState.Proxy(
            typeList = SettingsViewState.Proxy.Type.entries,
            type = model.toProxyType(settings.proxy.type),
            autoConfigurationUrl = settings.proxy.configurationUrl,
            host = settings.proxy.host,
            port = if (settings.proxy.port == 0) "" else settings.proxy.port.toString(),
            username = settings.proxy.username,
            password = "",
            hasPassword = true,
            connectionInProgress = false,
            connectionStatus = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        )
        downstream.emit(proxy)
    }
}
