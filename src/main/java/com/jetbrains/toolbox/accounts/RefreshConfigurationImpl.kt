package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration

/**
 * @param refreshTokenRequired when set, a token without a refresh token cannot be refreshed and asks for a new login.
 */
class RefreshConfigurationImpl(
    override val refreshUrl: String,
    override val parameters: Map<String, String>,
    override val authorization: String?,
    override val contentType: ContentType,
    val refreshTokenRequired: Boolean,
) : RefreshConfiguration
