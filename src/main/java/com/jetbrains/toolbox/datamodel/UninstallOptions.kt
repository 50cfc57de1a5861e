package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Options for uninstalling a tool.
 *
 * @property feedback the user's feedback about the product.
 */
@Serializable
data class UninstallOptions(
    val feedback: UninstallFeedback
)
