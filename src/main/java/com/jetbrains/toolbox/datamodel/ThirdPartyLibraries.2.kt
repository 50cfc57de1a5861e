package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
class ThirdPartyLibraries {
    val libraries: List<Library> = emptyList()

    @Serializable
    class Library(
        val name: String,
        val version: String = "",
        val url: String  = "",
        val license: License
    )
}
