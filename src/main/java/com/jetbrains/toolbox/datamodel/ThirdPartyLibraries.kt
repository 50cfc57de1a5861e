/*
 * Decodes a JSON object into ThirdPartyLibraries and returns only its libraries list.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The default Json instance throws a SerializationException on keys it does not know.
 */
fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibraries.Library> {
    return Json.decodeFromString(ThirdPartyLibraries.serializer(), json).libraries
}

@Serializable
class ThirdPartyLibraries {
    /**
     * Empty when the libraries key is absent.
     */
    val libraries: List<Library> = emptyList()

    @Serializable
    class Library(
        val name: String,
        val version: String = "",
        val url: String  = "",
        val license: License
    )
}
