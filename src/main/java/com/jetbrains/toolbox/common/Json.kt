package com.jetbrains.toolbox.common

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The program's JSON settings: tolerant of unknown keys and missing optional values, as files from other versions need. */
val jsonx: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}

fun List<JsonElement>.jsonArray(): JsonArray = JsonArray(this)

/** The primitive's content as a string; fails for JSON null. */
fun JsonPrimitive.asString(): String {
    require(this !is kotlinx.serialization.json.JsonNull) { "Expected a string, got null" }
    return content
}
