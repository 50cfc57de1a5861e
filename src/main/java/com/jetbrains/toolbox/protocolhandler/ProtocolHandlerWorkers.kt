/*
 * Subscribes, through each daemon client holder, to the daemon's URI-handling events for this
 * process and passes every received URI to the given protocol handler.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.app.daemon.endpoints.system.shared.ws.UrlHandlingMessage
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun CoroutineScope.registerUriHandling(handler: JetBrainsProtocolHandler): Job = launch {
    DaemonClientHolder.each().launchOnEach { clientHolder ->
        val api = clientHolder.daemonClient.systemWsApi()
        // The current process id is passed with the subscription.
        val pid = ProcessHandle.current().pid()
        api.eventshandleuri(pid) { channel: ReceiveChannel<UrlHandlingMessage> ->
            for (message in channel) {
                val uri = message.uri
                Logger.debug { "Handling URI from daemon: $uri" }
                handler.handle(uri)
            }
        }
    }
}
