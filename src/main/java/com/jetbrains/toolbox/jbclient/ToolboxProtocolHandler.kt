/*
 * Serves IDE protocol-handler requests over the station REST layer by passing the request URI to
 * the JetBrains protocol handler, signalling a UI launch when allowed, and reporting the result as
 * an exit code.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerResponse
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler

class ToolboxProtocolHandler(private val protocolHandler: JetBrainsProtocolHandler, private val lifecycleTracker: AppLifecycleTracker): StationRestRequestHandler<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse> {

    override val metaInfo: ServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse> = IdeProtocolHandlerService

    override suspend fun handle(
        request: IdeProtocolHandlerRequest,
        context: HttpContext,
    ): IdeProtocolHandlerResponse {
        val handleOutcome = protocolHandler.handle(uri = request.uri)

        // uiLaunch runs only when the outcome permits UI; otherwise the tracker is not touched.
        if (handleOutcome.shouldAllowUi) {
            lifecycleTracker.uiLaunch()
        }

        // Exit code 0 means a handler matched the URI and 1 means none did, regardless of
        // shouldAllowUi.
        return IdeProtocolHandlerResponse(exitCode = if (handleOutcome.handlerFound) 0 else 1, null)
    }
}
