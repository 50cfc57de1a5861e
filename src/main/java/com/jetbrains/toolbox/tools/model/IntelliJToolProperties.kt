/*
 * Serializable settings for one IntelliJ-based IDE tool, identified by its product code.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit directoryPatterns and flavors, which then default to empty.
 */
@Serializable
data class IntelliJToolProperties(
    val productCode: IntelliJProductCode,
    val shellScriptName: String?,
    val directoryPatterns: Set<String> = emptySet(),
    val recentProjectsFilenames: Set<String>,
    val showSingleProject: Boolean,
    val flavors: Collection<Flavor> = emptyList()
) {
    object Factory
}
