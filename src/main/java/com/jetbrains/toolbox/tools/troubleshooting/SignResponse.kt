/*
 * Serializable reply carrying a URL, the headers to send with it, and a folder name.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import kotlinx.serialization.Serializable

@Serializable
internal data class SignResponse(
    val url: String,
    val headers: Map<String, String>,
    val folderName: String
)
