// Stand-in for the station comms library, written from the program's calls: an IDE asks the program
// to install a product.
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

@Serializable
data class ProductInstallRequest(val productCode: String)

@Serializable
data class ProductInstallResponse(val accepted: Boolean)

object ProductInstallService : KotlinServiceMetaInfo<ProductInstallRequest, ProductInstallResponse>(
  ProductInstallRequest.serializer(),
  ProductInstallResponse.serializer(),
) {
  override val endpoint: String = "/productInstall"
}
