/*
 * Carries a URL plus main, confirm and cancel texts as one kotlinx-serializable value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The url and text keys match their property names, while confirmText and cancelText use
 * snake_case keys.
 */
@Serializable
public data class UninstallFeedback(
	val url: String,

	val text: String,

	@SerialName("confirm_text")
	val confirmText: String,
	@SerialName("cancel_text")
	val cancelText: String,
)
