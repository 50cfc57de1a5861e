package com.jetbrains.app.daemon.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

/** A URI the daemon received from the OS for the application to handle. */
@Serializable
data class UrlHandlingMessage(val uri: String)
