/*
 * Declares the "/enterprise-uninstalled-plugin" endpoint. Its request carries the uninstalled
 * plugin id and whether the IDE runs as a frontend, serialized with kotlinx.serialization, and its
 * response is Unit.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

object EnterpriseUninstalledPluginInfo :
  KotlinServiceMetaInfo<EnterpriseUninstalledPluginInfo.UninstalledPlugin, Unit>(
    UninstalledPlugin.serializer(),
    Unit.serializer(),
  ) {
  override val endpoint: String
    get() = "/enterprise-uninstalled-plugin"

  @Serializable
  data class UninstalledPlugin(
    val uninstalledPluginId: String,
    val isIdeRunningAsFrontend: Boolean
  )
}
