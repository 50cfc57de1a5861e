/*
 * Serializes this file's strings with InterningStringSerializer and defines the default quality,
 * described as Release, with order 10000.
 */
@file:UseSerializers(InterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.UseSerializers

val DefaultApplicationQuality = ApplicationQuality(
  name = "",
  description = "Release",
  order = 10000,
)
