/*
 * Exposes server metadata fields as getters that read the wrapped JSON on every access, so nothing
 * is cached or checked up front. issuer is typed non-null, while each endpoint is nullable.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * JSON wrapper for OAuth authorization server metadata.
 */
@Serializable
@JvmInline
value class OAuthAuthorizationServerMetadata(val json: JsonObject) {
    override fun toString(): String = json.toString()

    val issuer: String get() = json.string("issuer")

    val authorizationEndpoint: String? get() = json.stringOrNull("authorization_endpoint")

    val tokenEndpoint: String? get() = json.stringOrNull("token_endpoint")

    val registrationEndpoint: String? get() = json.stringOrNull("registration_endpoint")

    /**
     * When listOrNull yields null, this falls back to client_secret_basic, so callers always get a
     * non-null list. Each element is taken as its primitive's string content.
     */
    val tokenEndpointAuthMethodsSupported: List<String>
        get() = json.listOrNull("token_endpoint_auth_methods_supported") { it.jsonPrimitive.content }
            ?: listOf("client_secret_basic")

    val codeChallengeMethodsSupported: List<String>?
        get() = json.listOrNull("code_challenge_methods_supported") { it.jsonPrimitive.content }
}
