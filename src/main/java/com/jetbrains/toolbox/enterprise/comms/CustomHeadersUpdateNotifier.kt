/*
 * Pushes every change of the dynamic header cache to the connected IDEs. Construction launches a
 * coroutine in the given scope that collects the cache. For each value it builds a payload with
 * mapToPayload and sends it to each connection the provider returns at that moment. A failed send
 * is logged and the remaining connections are still tried. Cancellation ends the round instead of
 * being logged. The payload uses the same merge rule as the REST handler, so pushed and requested
 * headers agree.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.network.UserProvidedCustomHeaderContributor
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicCustomHeaders
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicHeadersHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class CustomHeadersUpdateNotifier(
    clientProvider: EnterpriseStationCommsClientProvider,
    private val dynamicHeadersHandler: DynamicHeadersHandler,
    private val customHeadersContributor: UserProvidedCustomHeaderContributor,
    coroutineScope: CoroutineScope,
) {
    init {
        // Collection starts as soon as the object is built and runs until the supplied scope is
        // cancelled.
        coroutineScope.launch {
            // collectLatest cancels a send round still in progress when a newer header value
            // arrives, so IDEs are not sent stale headers after fresh ones.
            dynamicHeadersHandler.cachedHeaders.collectLatest { headers ->
                val body = mapToPayload(headers)
                Logger.debug("Sending dynamic headers update to the station: ${body.toRedactedString()}")
                // Connections are fetched again for each emission, so an IDE that connects later
                // receives the next update.
                clientProvider.provideConnections(CustomHeadersRequestMetaInfo).forEach {
                    val productCode = it.ideConnection.productCode
                    Logger.debug("Sending dynamic headers to $productCode")
                    try {
                        it.request(CustomHeadersRequestMetaInfo, body)
                    } catch (e: Exception) {
                        // If the coroutine was cancelled, for example by collectLatest moving on
                        // to a newer value, this rethrows the cancellation. It is then not logged
                        // as a send failure.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(e, "Failed to send dynamic headers update to IDE $productCode")
                    }
                }
            }
        }
    }

    /**
     * Headers, exp and issuedAt come from the given value. The unauthorized pair and the user
     * headers are read at call time. User headers whose name matches a dynamic header are dropped,
     * and the rest are placed before the dynamic ones.
     */
    fun mapToPayload(dynamicHeader: DynamicCustomHeaders) : CustomHeadersDto {
        val dynamicCustomHeaders = dynamicHeader.headers.map { CustomHeaderDto(it.name, it.value) }
        val unauthorizedHeader = dynamicHeadersHandler.getUnauthorizedHeaderNameAndValue()
        val dynamicHeaderNames = dynamicHeader.headers.map { it.name }.toSet()
        // User-provided headers are dropped when a dynamic header with the same name exists
        val staticCustomHeaders = customHeadersContributor.customHeaders()
            .map { CustomHeaderDto(it.key, it.value) }
            .filter { dynamicHeaderNames.contains(it.name).not() }
        return CustomHeadersDto(
            headers = staticCustomHeaders + dynamicCustomHeaders,
            exp = dynamicHeader.exp,
            issuedAt = dynamicHeader.issuedAt,
            unauthorizedHeaderName = unauthorizedHeader?.first,
            unauthorizedHeaderValue = unauthorizedHeader?.second,
        )
    }
}
