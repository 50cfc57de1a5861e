/*
 * Serializable set of extensions plus optional file-opening arguments.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.FileAssociationsSupport as FeedFileAssociationsSupport
import kotlinx.serialization.Serializable

@Serializable
data class FileAssociationsSupport(
	val extensionsWithoutDot: Set<String>,
	val nonStandardArgsForFileOpening: List<String>? = null,
) {
	companion object
	
	object Factory
	
	/**
	 * Copies both fields unchanged into the feed's type; a null argument list stays null.
	 */
	fun toFeedType() = FeedFileAssociationsSupport(
		extensionsWithoutDot = extensionsWithoutDot,
		nonStandardArgsForFileOpening = nonStandardArgsForFileOpening
	)
	
}
