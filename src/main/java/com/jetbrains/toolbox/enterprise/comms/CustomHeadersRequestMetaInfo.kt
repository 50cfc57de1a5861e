/*
 * Pairs the custom-headers endpoint path with a CustomHeadersDto serializer for the first type
 * argument and a Unit serializer for the second.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object CustomHeadersRequestMetaInfo : KotlinServiceMetaInfo<CustomHeadersDto, Unit>(
  CustomHeadersDto.serializer(),
  Unit.serializer(),
) {
  override val endpoint: String = "/enterprise/v1/custom-headers"
}
