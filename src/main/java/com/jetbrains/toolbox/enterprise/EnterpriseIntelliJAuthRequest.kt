package com.jetbrains.toolbox.enterprise

/**
 * An IDE's request, given on the command line, for an organisation sign-in token: the IDE's token,
 * the URL and token of its callback, and whether a new token is required.
 */
data class EnterpriseIntelliJAuthRequest(
    val token: String,
    val callbackUrl: String,
    val callbackToken: String,
    val requireNewToken: Boolean,
)
