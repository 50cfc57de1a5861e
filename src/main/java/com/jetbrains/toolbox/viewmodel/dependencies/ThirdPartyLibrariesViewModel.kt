/*
 * Loads the bundled list of third-party libraries from a JSON resource once, on first access to
 * state, and wraps it in a UI state. The json helper reads and decodes any resource, returning
 * null and logging a warning when nothing was read.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class ThirdPartyLibrariesViewModel {

    val state: ThirdPartyLibrariesUiState by lazy {
        jvmResourceReader().json<List<ThirdPartyLibrary>>(
            resourcePath = "third-party-libraries.json",
            deserializer = ListSerializer(ThirdPartyLibrary.serializer())
        ).let { ThirdPartyLibrariesUiState(it ?: emptyList()) }
    }
}

internal fun <T : Any> ResourceReader.json(resourcePath: String, deserializer: DeserializationStrategy<T>): T? {
    val json = read(resourcePath)?.decodeToString()?.let {
        Json.decodeFromString(deserializer, it)
    }
    // A null here means read returned null; malformed JSON throws from decodeFromString instead of
    // reaching this branch.
    if (json == null) {
        Logger.warn { "Resource file `$resourcePath` not found" }
    }
    return json
}
