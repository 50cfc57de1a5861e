/*
 * Serializable record holding one localization plugin URL, with the URL passed through
 * InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class LocalizationPluginInfo(
  @Serializable(with = InterningStringSerializer::class)
  val url: String
)
