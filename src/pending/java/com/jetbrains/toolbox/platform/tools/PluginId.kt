package com.jetbrains.toolbox.platform.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(PluginIdSerializer::class)
data class PluginId(val id: String) {
    companion object {

        fun serializer(): KSerializer<PluginId> = PluginIdSerializer

    }

    /**
     * Prints only the raw id, matching the serialized form.
     */
    override fun toString(): String {
        return id
    }

}
