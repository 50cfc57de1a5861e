/*
 * Runs the agent connection handshake over a line reader and writer, in either the client or the
 * server role. The client role hands the exchange to the shared AgentHandshakeProcedure, logs any
 * error result, and converts the result to the Toolbox model. The server role sends ServerHello
 * first, then expects ClientHello, then reads the client's decision, and maps that decision to a
 * HandshakeResult. Server protocol violations are thrown as AgentHandshakeException from
 * serverPartImpl and caught in serverPart, which sends Abort to the peer and returns an Error
 * result. Both sides must exchange messages in exactly this order.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeConcurrentConnection
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeConcurrentConnectionsCapability
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeException
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeMessage
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeProcedure
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeResult
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeServerCapabilities
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeUtils
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Writer
import org.tinylog.kotlin.Logger

class HandshakeProcedure(
    private val versionProvider: AgentNetworkApiInfoProvider
) {
    /**
     * Built on first use, so it is only created when a client is rejected as too old. It carries
     * this side's minimal version, which tells the peer the lowest version it will accept.
     */
    private val clientTooOldMessage by lazy {
        AgentHandshakeMessage.ClientTooOld(versionProvider.minimalVersion.toShared())
    }

    /**
     * Returns Nothing, so it can end an elvis expression or a when branch in place of a value.
     */
    private fun handshakeError(error: String): Nothing = throw AgentHandshakeException(error)

    suspend fun clientPart(
        reader: BufferedReader,
        writer: BufferedWriter,
        clientDecisions: ClientDecisions,
        supportsRedeploy: Boolean,
    ): HandshakeResult {
        val result = AgentHandshakeProcedure(versionProvider.toShared()).clientPart(
            reader = reader,
            writer = writer,
            clientDecisions = clientDecisions.toShared(),
            supportsRedeploy = supportsRedeploy,
        )
        // An error result is only logged here, and it is still converted and returned to the
        // caller.
        if (result is AgentHandshakeResult.Error) {
            Logger.error("Exception occurred during handshake: ${result.errorMessage}")
        }
        return result.toToolbox()
    }

    fun serverPart(
        reader: BufferedReader,
        writer: BufferedWriter,
        updateAllowed: Boolean = false,
        concurrentConnection: Boolean = false
    ): HandshakeResult {
        // Only AgentHandshakeException is turned into an Error result; any other exception
        // propagates to the caller.
        return try {
            serverPartImpl(reader, writer, updateAllowed, concurrentConnection)
        } catch (ex: AgentHandshakeException) {
            // Abort is sent before returning, so the peer stops waiting for further messages.
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
            // Errors raised through handshakeError have no cause, so only wrapped underlying
            // failures get logged.
            ex.cause?.let {
                Logger.error(it, "Exception occurred during handshake")
            }
            HandshakeResult.Error(ex.message)
        }
    }

    private fun serverPartImpl(
        reader: BufferedReader,
        writer: Writer,
        updateAllowed: Boolean,
        concurrentConnection: Boolean
    ): HandshakeResult {
        // When concurrentConnection is set, the advertised list holds one entry with an empty
        // name; otherwise the list is empty.
        val concurrentConnectionsCapability = AgentHandshakeConcurrentConnectionsCapability(
            connections = if (concurrentConnection) listOf(AgentHandshakeConcurrentConnection("")) else emptyList(),
            false
        )


        // 1. Server sends its version and capabilities
        val serverHello = AgentHandshakeMessage.ServerHello(
            version = versionProvider.version.toShared(),
            capabilities = AgentHandshakeServerCapabilities(
                concurrentConnectionsCapability = concurrentConnectionsCapability
            )
        )

        // This must be written before any read, because the client waits for ServerHello before
        // sending ClientHello.
        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, serverHello)

        // 2. Client responds with API information
        val clientVersion = AgentHandshakeUtils.readAgentHandshakeMessage(reader).let {
            // The ClientHello is kept because its version is checked later in the CheckSuccess
            // branch.
            it as? AgentHandshakeMessage.ClientHello ?: handshakeError("Expected api version message, got: $it")
        }

        // 3. Client responds with UpdateYourself, CheckSuccess or Abort
        return when (val clientResponse = AgentHandshakeUtils.readAgentHandshakeMessage(reader, concurrentConnection)) {
            is AgentHandshakeMessage.UpdateYourself -> {
                // This is the minimal version the client asks this side to update to; it is
                // reported back as remoteVersion in either outcome.
                val versionToUpdate = clientResponse.minimalVersion

                if (updateAllowed) {
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.WillUpdate)
                    HandshakeResult.UpdateNeeded(clientResponse.minimalVersion.toToolbox())
                } else {
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.UpdateDeny)

                    // After a denial the client gets one more message: Quit gives redeploy true,
                    // Abort gives redeploy false, and anything else is a protocol error.
                    val msg = AgentHandshakeUtils.readAgentHandshakeMessage(reader, true)
                    if (msg == AgentHandshakeMessage.Quit) {
                        HandshakeResult.ClientFailure(
                            localVersion = versionProvider.version,
                            remoteVersion = versionToUpdate.toToolbox(),
                            redeploy = true
                        )
                    } else if (msg == AgentHandshakeMessage.Abort) {
                        HandshakeResult.ClientFailure(
                            localVersion = versionProvider.version,
                            remoteVersion = versionToUpdate.toToolbox(),
                            redeploy = false
                        )
                    } else {
                        handshakeError("Expected quit or abort message, got: $msg")
                    }
                }
            }

            AgentHandshakeMessage.CheckSuccess -> {
                // The client's CheckSuccess is echoed back only when its version passes
                // checkVersion.
                if (checkVersion(clientVersion.version)) {
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.CheckSuccess)
                    HandshakeResult.Success
                } else {
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, clientTooOldMessage)
                    HandshakeResult.ServerFailure(
                        localVersion = versionProvider.version,
                        minimalVersion = versionProvider.minimalVersion
                    )
                }
            }

            // Abort at this step counts as a user cancellation, and no reply is sent.
            AgentHandshakeMessage.Abort -> HandshakeResult.UserCancelled
            else -> handshakeError("Expected version check reply, got: $clientResponse")
        }
    }

    private fun checkVersion(remoteNetworkApiVersion: AgentHandshakeVersionNumber): Boolean {
        // When both sides report network API number 0, the agent versions must be equal. For
        // example, matching agentVersion values give true and any difference gives false.
        if (remoteNetworkApiVersion.number == 0 && versionProvider.version.number == 0) {
            return remoteNetworkApiVersion.agentVersion == versionProvider.version.agentVersion
        }
        // Otherwise the remote version only needs to be at least this side's minimal version; with
        // a minimal version of 3, a remote version of 5 passes and 2 fails.
        return remoteNetworkApiVersion >= versionProvider.minimalVersion.toShared()
    }
}
