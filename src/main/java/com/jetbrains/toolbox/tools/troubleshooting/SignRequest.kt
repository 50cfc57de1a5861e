/*
 * Serializable payload naming a file, a method and a content type; its fields are private, so only
 * serialization and data-class members read them.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import kotlinx.serialization.Serializable

@Serializable
internal data class SignRequest constructor(
    private val filename: String,
    private val method: String,
    private val contentType: String
)
