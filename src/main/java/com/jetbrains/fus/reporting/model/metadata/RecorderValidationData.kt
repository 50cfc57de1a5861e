/*
 * Serializable pairing of a path with its validation revisions, which default to an empty list
 * when missing from decoded input.
 */
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class RecorderValidationData(
  @JvmField val path: String,
  @JvmField val revisions: List<ValidationRevision> = emptyList()
)
