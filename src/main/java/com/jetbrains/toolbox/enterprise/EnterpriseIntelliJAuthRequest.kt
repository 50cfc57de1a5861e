package com.jetbrains.toolbox.enterprise

/** An IDE's request, passed on the command line, for an organisation token sent back to its callback. */
data class EnterpriseIntelliJAuthRequest(
    val token: String,
    val callbackUrl: String,
    val callbackToken: String,
    val requireNew: Boolean,
)
