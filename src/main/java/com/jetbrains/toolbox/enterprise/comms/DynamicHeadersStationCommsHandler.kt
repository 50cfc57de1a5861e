/*
 * Answers a station REST request that carries no input with a snapshot of the dynamic headers
 * currently cached by DynamicHeadersHandler, converted into a transfer object.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicHeadersHandler
import kotlinx.datetime.toDeprecatedInstant

@Suppress("unused")
class DynamicHeadersStationCommsHandler(private val handler: DynamicHeadersHandler) :
  StationRestRequestHandler<Unit, DynamicCustomHeadersDto> {

  override val metaInfo: ServiceMetaInfo<Unit, DynamicCustomHeadersDto> get() = DynamicHeadersResponseMetaInfo

  override suspend fun handle(request: Unit, context: HttpContext): DynamicCustomHeadersDto {
    // The cached value is read once, so headers, expiry and issue time in the reply all come from
    // the same snapshot.
    return handler.cachedHeaders.value.run {
      // Only the name from the unauthorized header pair is sent, never its value; the field is
      // null when no such pair is returned.
      DynamicCustomHeadersDto(this.headers.map { DynamicCustomHeaderDto(it.name, it.value) }, this.exp.toDeprecatedInstant(), this.issuedAt.toDeprecatedInstant(), handler.getUnauthorizedHeaderNameAndValue()?.first)
    }
  }

}
