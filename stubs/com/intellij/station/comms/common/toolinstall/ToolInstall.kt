// Stand-in for the station comms library, written from the program's calls: an IDE asks the program
// to install (if needed) and launch a product, optionally opening a path.
package com.intellij.station.comms.common.toolinstall

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

@Serializable
data class ToolInstallRequest(val productCode: String, val pathToOpen: String? = null)

/** [accepted] is false when a request for the same product is already being processed. */
@Serializable
data class ToolInstallResponse(val accepted: Boolean)

object ToolInstallMetaInfo : KotlinServiceMetaInfo<ToolInstallRequest, ToolInstallResponse>(
  ToolInstallRequest.serializer(),
  ToolInstallResponse.serializer(),
) {
  override val endpoint: String = "/toolInstall"
}
