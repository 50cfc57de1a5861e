/*
 * Keeps an OAuth error response as its raw JsonObject, exposing no fields; toString prints that
 * JSON.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** OAuth error response fields. */
@JvmInline
@Serializable
value class OAuthErrorResponse(private val json: JsonObject) {
  override fun toString(): String = json.toString()
}
