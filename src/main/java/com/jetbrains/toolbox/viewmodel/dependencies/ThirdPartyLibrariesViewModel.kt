package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlinx.serialization.builtins.ListSerializer

class ThirdPartyLibrariesViewModel {

    /**
     * Read and parsed once, on first access to state. A missing resource gives an empty list, so
     * the screen never gets a null list.
     */
    val state: ThirdPartyLibrariesUiState by lazy {
        jvmResourceReader().json<List<ThirdPartyLibrary>>(
            resourcePath = "third-party-libraries.json",
            deserializer = ListSerializer(ThirdPartyLibrary.serializer())
        ).let { ThirdPartyLibrariesUiState(it ?: emptyList()) }
    }
}
