package com.jetbrains.toolbox.platform.oauth.protocol

import com.jetbrains.toolbox.platform.oauth.OAuthException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

// Reading fields of OAuth JSON documents; a field of the wrong kind counts as missing.

internal fun JsonObject.stringOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.string(key: String): String = stringOrNull(key) ?: throw OAuthException("No string '$key' in $this")

internal fun JsonObject.intOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull

/** The array [key] with each element read by [element]; null when there is no array. */
internal fun <T> JsonObject.listOrNull(key: String, element: (kotlinx.serialization.json.JsonElement) -> T): List<T>? =
    (this[key] as? JsonArray)?.map(element)
