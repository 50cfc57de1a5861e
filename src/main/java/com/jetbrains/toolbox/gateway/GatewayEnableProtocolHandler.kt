/*
 * Handles gateway URIs: canHandle accepts host "gateway" with path /enable or /disable, and handle
 * turns that path into the internal enabled setting.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI

/**
 * Enables or disables Gateway through the gateway /enable and /disable URIs.
 */
class GatewayEnableProtocolHandler(
    private val settingsManager: SettingsManager
) : ProtocolHandler {
    override suspend fun canHandle(uri: URI): Boolean {
        return uri.host == "gateway" && (uri.path == "/enable" || uri.path == "/disable")
    }

    override suspend fun handle(uri: URI) {
        if (uri.path == "/enable") {
            enable(true)
        } else if (uri.path == "/disable") {
            enable(false)
        }
    }

    private fun enable(value: Boolean) {
        // Both levels are copied so every other settings field keeps its value.
        settingsManager.updateSettings { it.copy(internal = it.internal.copy(enabled = value)) }
    }
}
