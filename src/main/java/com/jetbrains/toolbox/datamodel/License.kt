/*
 * Serializable license record with a required name and optional URL.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Input without a url decodes with an empty string.
 */
@Serializable
class License(
  val name: String,
  val url: String = ""
)
