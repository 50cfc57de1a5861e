/*
 * Stores one installed enterprise plugin as a serializable record, using custom serializers for
 * its plugin id and build number, and reports the user-uninstall flag except for the enterprise
 * client plugin.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import kotlinx.serialization.Serializable

/**
 * Properties with defaults can be left out of serialized input; the uninstall flag is private, so
 * only the method below exposes it.
 */
@Serializable
data class EnterpriseInstalledPlugin(
  val url: String,
  @Serializable(with = PluginIdSerializer::class)
  val pluginId: PluginId,
  val forced: Boolean = false,
  val unpackedPluginFolderName: String?,
  @Serializable(with = BuildNumberSerializer::class)
  val version: BuildNumber?,
  val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
  val source: EnterprisePluginSource?,
  val eTag: String?,
  private val isUninstalledByUser: Boolean = false
) {
  // The enterprise client plugin itself never counts as uninstalled by the user
  fun isNotIdesPluginAndIsUninstalledByUser(): Boolean {
    // The id match is exact: that id gives false even when the flag is true, and any other id
    // returns the flag unchanged.
    return pluginId.id != "org.jetbrains.toolbox-enterprise-client" && isUninstalledByUser
  }
}
