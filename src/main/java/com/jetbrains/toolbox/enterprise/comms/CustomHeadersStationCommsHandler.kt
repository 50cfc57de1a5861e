/*
 * Answers a station REST request, which has no body, with the current custom headers. It takes one
 * snapshot of the dynamic header cache and merges it with the user-provided headers. It also adds
 * the unauthorized header name and value, and logs the reply in redacted form.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.jetbrains.toolbox.network.UserProvidedCustomHeaderContributor
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicHeadersHandler
import org.tinylog.kotlin.Logger

class CustomHeadersStationCommsHandler(
  private val handler: DynamicHeadersHandler,
  private val customHeadersContributor: UserProvidedCustomHeaderContributor,
) : StationRestRequestHandler<Unit, CustomHeadersDto> {
    override val metaInfo: ServiceMetaInfo<Unit, CustomHeadersDto>
        get() = CustomHeadersResponseMetaInfo

    override suspend fun handle(
        request: Unit,
        context: HttpContext,
    ): CustomHeadersDto {
        Logger.info("Handling custom headers request")
        val unauthorizedHeader = handler.getUnauthorizedHeaderNameAndValue()
        // Reading the cache value once keeps the header list, the name set, exp and issuedAt all
        // from the same snapshot, even if the cache is updated while the request is handled.
        val cachedHeadersValue = handler.cachedHeaders.value
        val dynamicHeaders = cachedHeadersValue.headers.map { CustomHeaderDto(it.name, it.value) }
        val dynamicHeaderNames = cachedHeadersValue.headers.map { it.name }.toSet()
        // User-provided headers are dropped when a dynamic header with the same name exists
        val staticHeaders = customHeadersContributor.customHeaders()
            .map { CustomHeaderDto(it.key, it.value) }
            .filter { dynamicHeaderNames.contains(it.name).not() }
        // User headers come first, then dynamic ones. For example, user headers {A=1, B=2} with
        // dynamic [B=9] give [A=1, B=9]. A null unauthorized pair leaves both unauthorized fields
        // null.
        val resultDto = CustomHeadersDto(
            headers = staticHeaders + dynamicHeaders,
            exp = cachedHeadersValue.exp,
            issuedAt = cachedHeadersValue.issuedAt,
            unauthorizedHeaderName = unauthorizedHeader?.first,
            unauthorizedHeaderValue = unauthorizedHeader?.second,
        )
        Logger.debug("Responding with: ${resultDto.toRedactedString()}")
        return resultDto
    }
}
