@file:JvmName("ThirdPartyLibrariesViewModelKt")

package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.platform.resource.ResourceReader
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Returns null only when readBytes finds no resource. Malformed JSON is not turned into null; the
 * decoder's exception reaches the caller.
 */
internal fun <T : Any> ResourceReader.json(resourcePath: String, deserializer: DeserializationStrategy<T>): T? {
    val json = read(resourcePath)?.decodeToString()?.let {
        Json.decodeFromString(deserializer, it)
    }
    // Only a missing file can reach this branch, because decoding a present file either succeeds
    // or throws.
    if (json == null) {
        Logger.warn { "Resource file `$resourcePath` not found" }
    }
    return json
}
