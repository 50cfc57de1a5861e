/*
 * Uses the same endpoint path as the request meta info with the type arguments swapped, so Unit
 * comes first and CustomHeadersDto second.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object CustomHeadersResponseMetaInfo : KotlinServiceMetaInfo<Unit, CustomHeadersDto>(
  Unit.serializer(),
  CustomHeadersDto.serializer(),
) {
	override val endpoint: String = "/enterprise/v1/custom-headers"
}
