/*
 * Asks a running IntelliJ-based tool instance to restart for the given updates and turns the
 * outcome into an IntelliJToolResponse. There are two separate routes. One is a single websocket
 * request and reply over station comms. The other is HTTP: it checks that the tool is running and
 * resolves its local address. It then posts to the newer endpoint, and if that gives no connection
 * or a 404 it posts to the older one. HttpUtilsConnector's json instance both encodes the request
 * payloads and decodes the HTTP reply. Exceptions during an exchange become result values, but
 * coroutine cancellation is still rethrown through ensureActive.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.intellij.station.comms.common.api.use
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.comms.EnterpriseRestartNotificationMetaInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.datamodel.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Notifies a running IntelliJ (or derivative) tool that it should restart to apply the given updates
 */
@VisibleForTesting
class EnterpriseIntelliJToolRestartNotifier(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
    private val notificationPayloadComposer: EnterpriseRestartNotificationPayloadComposer,
    private val stationCommsConnectionProvider: EnterpriseStationCommsClientProvider,
) {

    /**
     * Outcome of one attempt. The station-comms route only yields ProtocolNotSupported, Closed or
     * Skipped, while the HTTP route only yields NotRunning, Skipped, Killed or Closed.
     */
    sealed interface IntelliJToolResponse {
        /**
         * Tool did not respond
         */
        data object NotRunning : IntelliJToolResponse

        /**
         * Tool responded, but its notification response could not be read
         */
        data object Killed : IntelliJToolResponse

        /**
         * Tool responded and responded with a non-success response
         */
        data object Skipped : IntelliJToolResponse

        /**
         * Tool responded and responded with a success response
         */
        data class Closed(val pid: Long) : IntelliJToolResponse

        /**
         * The tool does not support the latest station-comms endpoint to notify proposed updates availability
         */
        data object ProtocolNotSupported: IntelliJToolResponse

        /**
         * Uses a type check because Closed is a data class carrying a pid, so no single instance
         * exists to compare against.
         */
        val isClosed get() = this is Closed
        /**
         * Skipped is a data object, so equality with the singleton is enough.
         */
        val isSkipped get() = this == Skipped
    }

    /**
     * Tries to send restart notification via station comms
     * If the tool does not support station comms, returns [IntelliJToolResponse.ProtocolNotSupported]
     */
    suspend fun notifyOfRestartNecessityViaStationComms(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): IntelliJToolResponse {
        // A null connection means station comms is unavailable for this instance; the run block
        // returns from the whole function before any payload is built.
        val client = stationCommsConnectionProvider.provideConnection(
            toolInstance,
            EnterpriseRestartNotificationMetaInfo,
        ) ?: run {
            Logger.debug { "Station comms restart notification is not supported for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
            return IntelliJToolResponse.ProtocolNotSupported
        }
        Logger.info { "Notifying $${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} via station comms about restart" }


        val payload = notificationPayloadComposer.composeNotificationPayload(updates)
        // The value of this block, including each return@use branch, is what the function returns.
        return client.websocket(EnterpriseRestartNotificationMetaInfo).use { socket ->
            try {
                Logger.trace { "Established connection with IDE " }
                socket.send(payload)
                Logger.trace { "Sent restart notification to IDE" }
                // Waits for exactly one incoming message; receiveCatching reports a closed channel
                // as a failed result instead of throwing, so getOrNull yields null there.
                val channelResult = socket.incomingMessages.receiveCatching()
                Logger.trace { "Received restart notification response from IDE $channelResult" }
                val response = channelResult.getOrNull()
                // A connection that closes without replying is reported the same way as an
                // unsupported protocol, not as Skipped.
                if (response == null) {
                    Logger.warn { "Connection closed without response for ${client.ideConnection.connectionId} via ${EnterpriseRestartNotificationMetaInfo.endpoint}" }
                    return@use IntelliJToolResponse.ProtocolNotSupported
                } else {
                    // Only ACCEPTED gives Closed, carrying the pid the IDE reported; every other
                    // status maps to Skipped.
                    val result = if (response.status == EnterpriseRestartNotificationMetaInfo.EnterpriseRestartNotificationResponse.Status.ACCEPTED) {
                        IntelliJToolResponse.Closed(response.pid)
                    } else {
                        IntelliJToolResponse.Skipped
                    }
                    Logger.trace { "Finishing restart notification response processing from IDE with response $result" }
                    result
                }
            } catch (e: Exception) {
                // ensureActive rethrows if this coroutine was cancelled, so cancellation is not
                // swallowed into a ProtocolNotSupported result.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to send restart notification for ${client.ideConnection.connectionId} via ${EnterpriseRestartNotificationMetaInfo.endpoint}")
                return@use IntelliJToolResponse.ProtocolNotSupported
            }
        }
    }

    /**
     * Tries to send notification request to the running tool instance, so that it could check if updates are available,
     * and if this tool instance provided the given update, it should restart itself.
     *
     * This method tries the `tbe-restart-notification` endpoint first and falls back to the `restart-notification` one.
     *
     * @return [IntelliJToolResponse.Closed] if the tool instance accepted the request, [IntelliJToolResponse.Skipped]
     * if it declined it or returned an invalid response.
     */
    suspend fun notifyOfRestartNecessity(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): IntelliJToolResponse {
        // The running check comes first, so a stopped tool never triggers address lookup or any
        // HTTP call.
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Tool is not running ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Cannot send restart notification." }
            return IntelliJToolResponse.NotRunning
        }

        // The local address comes from the tool's default vmoptions; without one the tool is
        // treated as not running.
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: run {
            Logger.info { "Couldn't extract local address of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Assuming the tool is not running." }
            return IntelliJToolResponse.NotRunning
        }
        val ideUrl = address.baseUrl

        // Tries the endpoints in order. For example, if the modern call gets a 404 it returns null
        // and the old endpoint is tried; if that connect also returns null, the result is
        // NotRunning.
        val response = sendModernNotification(toolInstance, address, updates)
            ?: sendOldNotification(toolInstance, address, updates)
            ?: return IntelliJToolResponse.NotRunning

        // A non-200 code or a missing body ends the exchange here, and the body is closed because
        // it will not be read. For example, a 500 reply gives Skipped.
        if (response.code != 200 || response.body == null) {
            response.body?.close()

            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
            return IntelliJToolResponse.Skipped
        }

        // A body that cannot be read or decoded makes handleResponse return null, which is
        // reported as Killed.
        val ideResponse = handleResponse(response, toolInstance, ideUrl) ?: return IntelliJToolResponse.Killed

        // The status must equal the lowercase string "accepted" exactly; any other value,
        // including a different case, gives Skipped.
        return if (ideResponse.status == "accepted") IntelliJToolResponse.Closed(ideResponse.pid)
        else IntelliJToolResponse.Skipped
    }

    private suspend fun sendModernNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates,
    ): Response? {
        // The explicit type argument makes the payload serialize as
        // EnterpriseRestartNotificationPayload.
        val newRequestBody = httpUtilsConnector.json.encodeToString<EnterpriseRestartNotificationPayload>(
            notificationPayloadComposer.composeNotificationPayload(updates)
        )

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `tbe-restart-notification`")
        // A null from connect is passed straight up, which lets the caller fall through to the old
        // endpoint.
        val response = httpUtilsConnector.connect("tbe-restart-notification", newRequestBody, address) ?: return null

        // A 404 means this endpoint is absent; the response is closed before returning null
        // because the caller will open a new one. Any other code, even an error, is returned for
        // the caller to judge.
        if (response.code == 404) {
            response.close()
            Logger.info("${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} doesn't support `tbe-restart-notification` endpoint")
            return null
        }

        return response
    }

    private suspend fun sendOldNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates,
    ): Response? {
        // Unlike the modern payload, the old payload is built from both the tool instance and the
        // updates.
        val oldRequestBody: String =
            httpUtilsConnector.json.encodeToString(
                notificationPayloadComposer.composeOldNotificationPayload(toolInstance, updates)
            )
        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `restart-notification`")

        // The response is returned unchecked, so a 404 here reaches the caller's code check and
        // becomes Skipped, while null becomes NotRunning.
        return httpUtilsConnector.connect("restart-notification", oldRequestBody, address)
    }

    private suspend fun handleResponse(response: Response, toolInstance: ToolInstance, ideUrl: String): IntelliJNotificationApiResponse? {
        try {
            // The body source is read to a string inside use; a null body or source returns null,
            // which the caller reports as Killed.
            val responseString = response.body?.source()?.use { httpUtilsConnector.readResponseString(it) } ?: return null
            val updateNotificationResponse = httpUtilsConnector.json.decodeFromString<IntelliJNotificationApiResponse>(responseString)

            Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
            return updateNotificationResponse
        } catch (e: Exception) {
            // After rethrowing on cancellation, any other failure, such as an I/O or JSON decoding
            // error, is logged and gives null.
            currentCoroutineContext().ensureActive()
            Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: $e")

            return null
        }
    }
}
