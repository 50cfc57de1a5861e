/*
 * Reads the token response fields from the wrapped JSON on each access. accessToken is typed
 * non-null, while expiresIn and refreshToken are nullable.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * JSON wrapper for an OAuth access token response.
 */
@Serializable
@JvmInline
value class OAuthAccessToken(val json: JsonObject) {
    override fun toString(): String = json.toString()

    val accessToken: String get() = json.string("access_token")

    val expiresIn: Int? get() = json.intOrNull("expires_in")

    val refreshToken: String? get() = json.stringOrNull("refresh_token")
}
