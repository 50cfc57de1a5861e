package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * Represents the `extension.json` structure.
 */
@Serializable
data class ExtensionJson(
  val id: PluginId,
  @Serializable(with = BuildNumberSerializer::class) val version: BuildNumber,
  val meta: Meta,
  @Serializable(with = BuildNumberSerializer::class) val apiVersion: BuildNumber,
  @Serializable(with = DataUriSerializer::class) val icon: DataUri? = null
)
