/*
 * Serializable record that names a tool (JSON key "id") and adds an optional starting build number
 * and a message.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default values let input omit validFrom (null) or message (empty string); each field uses
 * its own custom serializer.
 */
@Serializable
data class SupersededApplication(
  @SerialName("id")
  @Serializable(with = ToolIdSerializer::class)
  val toolId: ToolId,
  @Serializable(with = BuildNumberSerializer::class)
  val validFrom: BuildNumber? = null,
  @Serializable(with = InterningStringSerializer::class)
  val message: String = ""
)
