/*
 * Serializable holder of one FlavorId; its constructor is private, though copy stays exposed.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
@ExposedCopyVisibility
data class Flavor private constructor(
	val id: FlavorId,
)
