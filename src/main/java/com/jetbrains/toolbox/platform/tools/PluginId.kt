package com.jetbrains.toolbox.platform.tools

import kotlinx.serialization.Serializable

@Serializable(PluginIdSerializer::class)
data class PluginId(val id: String) {
    /** The id, as callers that name it value read it. */
    val value: String get() = id

    /**
     * Prints only the raw id, matching the serialized form.
     */
    override fun toString(): String {
        return id
    }

}
