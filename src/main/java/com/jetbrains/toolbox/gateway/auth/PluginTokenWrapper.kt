package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.api.core.auth.OAuthToken

/** A token handed to a plugin: only the value of the Authorization header it signs requests with. */
data class PluginTokenWrapper(override val authorizationHeader: String) : OAuthToken
