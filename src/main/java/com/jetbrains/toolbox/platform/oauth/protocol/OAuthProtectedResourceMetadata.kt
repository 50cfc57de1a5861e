/*
 * Wraps protected resource metadata as a raw JsonObject that serializes as the bare object,
 * reading authorization servers on each access.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Protected resource metadata fields. */
@JvmInline
@Serializable
value class OAuthProtectedResourceMetadata(private val json: JsonObject) {
  /**
   * Each element becomes its primitive's content, so JSON string quotes are dropped.
   */
  val authorizationServers: List<String>?
    get() = json.listOrNull("authorization_servers") { it.jsonPrimitive.content }

  override fun toString(): String = json.toString()
}
