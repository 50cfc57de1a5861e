package com.jetbrains.toolbox.platform.oauth.internal.impl

import kotlinx.serialization.Serializable

/**
 * Enum reasons of why an OAuth dynamic client registration has failed.
 */
@Serializable
public enum class OAuthDynamicClientFailure {
    /**
     * Failure indicating that server metadata wasn't available
     */
    NO_SERVER_METADATA,

    /**
     * Failure indicating that the registration endpoint information wasn't available on the server metadata
     */
    NO_REGISTRATION_ENDPOINT_IN_METADATA,

    /**
     * Failure indicating that the dynamic registration call errored.
     */
    ERROR
}
