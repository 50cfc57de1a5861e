/*
 * Keeps the dynamic client registration response as its raw JsonObject, which is serialized as the
 * bare object, and reads fields from it on demand.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Dynamic client registration response fields. */
@JvmInline
@Serializable
value class OAuthDynamicClientInformation(private val json: JsonObject) {
  val clientId: String get() = json.string("client_id")

  /**
   * Computed from the JSON on every access and not cached.
   */
  val clientSecret: String? get() = json.stringOrNull("client_secret")

  override fun toString(): String = json.toString()
}
