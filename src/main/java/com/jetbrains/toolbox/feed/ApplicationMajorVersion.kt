@file:UseSerializers(InterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * A null version becomes the largest possible major, Int.MAX_VALUE with an empty name.
 */
fun ApplicationMajorVersion?.orMax(): ApplicationMajorVersion
  = this ?: MaxApplicationMajorVersion

private val MaxApplicationMajorVersion = ApplicationMajorVersion("", Int.MAX_VALUE)
