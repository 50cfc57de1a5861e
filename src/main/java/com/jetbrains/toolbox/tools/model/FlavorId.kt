/*
 * Inline value class wrapping a string identifier, serialized as that plain string.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class FlavorId(
	val asString: String
)
