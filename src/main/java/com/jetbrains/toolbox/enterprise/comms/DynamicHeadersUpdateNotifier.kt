/*
 * Pushes each change of the cached dynamic headers to every connected IDE through the station.
 * Construction launches a collector in the given scope. Each emitted value is mapped to a payload,
 * logged in redacted form and sent to each connection. A failure on one connection is logged and
 * does not stop sending to the others.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicCustomHeaders
import com.jetbrains.toolbox.network.dynamicHeaders.DynamicHeadersHandler
import com.jetbrains.toolbox.network.util.redact
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

class DynamicHeadersUpdateNotifier(
  clientProvider: EnterpriseStationCommsClientProvider,
  private val dynamicHeadersHandler: DynamicHeadersHandler,
  coroutineScope: CoroutineScope
) {

  /**
   * Each header value passes through redact, and ", " is then collapsed to ",", so headers A and B
   * print as DynamicCustomHeadersDto(A=…,B=…,exp=…).
   */
  private fun DynamicCustomHeadersDto.toRedactedString(): String {
    return buildString {
      append("DynamicCustomHeadersDto(")
      headers.forEach { header ->
        append("${header.name}=${header.value.redact()}, ")
      }
      append("exp=$exp)")
    }.replace(", ", ",")
  }

  /**
   * Builds the same payload shape as DynamicHeadersStationCommsHandler, so pushed updates match
   * request replies.
   */
  fun mapToPayload(dynamicHeader: DynamicCustomHeaders): DynamicCustomHeadersDto = with(dynamicHeader) {
    DynamicCustomHeadersDto(headers.map { DynamicCustomHeaderDto(it.name, it.value) }, exp.toDeprecatedInstant(), issuedAt.toDeprecatedInstant(), dynamicHeadersHandler.getUnauthorizedHeaderNameAndValue()?.first)
  }

  init {
    coroutineScope.launch {
      // collectLatest cancels an unfinished send loop when newer headers arrive, so stale values
      // stop going out part-way through the connections.
      dynamicHeadersHandler.cachedHeaders.collectLatest { headers ->
        val body = mapToPayload(headers)

        // do not log the actual tokens
        Logger.debug("Sending dynamic headers update to the station: ${body.toRedactedString()}")

        // Connections are fetched again for each update, so an IDE that connects later receives
        // the next change.
        clientProvider.provideConnections(DynamicCustomHeadersRequestMetaInfo).forEach {
          val productCode = it.ideConnection.productCode
          Logger.debug("Sending dynamic headers to $productCode")

          try {
            it.request(DynamicCustomHeadersRequestMetaInfo, body)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Logger.warn(e, "Failed to send dynamic headers update to IDE $productCode")
          }
        }
      }
    }
  }
}
