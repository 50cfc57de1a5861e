/*
 * Describes a service call to the custom-headers endpoint that sends a DynamicCustomHeadersDto and
 * receives Unit, pairing the matching serializers.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object DynamicCustomHeadersRequestMetaInfo : KotlinServiceMetaInfo<DynamicCustomHeadersDto, Unit>(
    DynamicCustomHeadersDto.serializer(),
    Unit.serializer()
) {
    override val endpoint: String
        get() = "/enterprise/v1/custom-headers"
}
