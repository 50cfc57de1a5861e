/*
 * Masks the "data" field of a JSON message and returns the re-encoded object, or returns a fixed
 * placeholder with a warning when the text does not parse as a JSON object.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

object KrpcMessageSanitizer {
  fun sanitize(message: String): String {
    try {
      val rawPayload = json.decodeFromString(JsonElement.serializer(), message).jsonObject

      val filteredOut = rawPayload
        .toMutableMap()
        .apply {
          // Only an existing key is masked; all other keys pass through unchanged.
          computeIfPresent("data") { _, _ -> JsonPrimitive("***") }
        }

      return json.encodeToString(JsonObject.serializer(), JsonObject(filteredOut))
    }
    catch (e: SerializationException) {
      Logger.warn(e, "Failed to sanitize last message")
      return "unknown_message"
    }
    catch (e: IllegalArgumentException) {
      Logger.warn(e, "Failed to sanitize last message")
      return "unknown_message"
    }
  }

  private val json: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    prettyPrint = false
  }
}
