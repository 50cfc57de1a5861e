/*
 * Serializable revision entry whose `to` alone is nullable and mutable, so it may be null or
 * reassigned after construction.
 */
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class ValidationRevision(
  @JvmField val from: Int,
  @JvmField var to: Int?,
  @JvmField val values: List<String>,
  @JvmField val required: Boolean,
)
