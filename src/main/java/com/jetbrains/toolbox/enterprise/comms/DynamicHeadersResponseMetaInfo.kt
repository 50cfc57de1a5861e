/*
 * Describes the opposite call on the same endpoint path: it sends Unit and decodes the response as
 * a DynamicCustomHeadersDto.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object DynamicHeadersResponseMetaInfo : KotlinServiceMetaInfo<Unit, DynamicCustomHeadersDto>(
    Unit.serializer(),
    DynamicCustomHeadersDto.serializer()
) {
    override val endpoint: String
        get() = "/enterprise/v1/custom-headers"
}
