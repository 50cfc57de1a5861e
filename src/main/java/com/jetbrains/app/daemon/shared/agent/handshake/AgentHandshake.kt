package com.jetbrains.app.daemon.shared.agent.handshake

import java.io.BufferedReader
import java.io.Writer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** A version of the network API between the program and its agent; the date and agent build tell equal numbers apart. */
@Serializable
data class AgentHandshakeVersionNumber(
    val number: Int,
    val date: String? = null,
    val agentVersion: String? = null,
) : Comparable<AgentHandshakeVersionNumber> {
    override fun compareTo(other: AgentHandshakeVersionNumber): Int = compareValuesBy(this, other, { it.number }, { it.date })
}

/** This side's API version and the oldest version of the other side it works with. */
data class AgentHandshakeVersionProvider(
    val version: AgentHandshakeVersionNumber,
    val minimalVersion: AgentHandshakeVersionNumber,
)

/** A connection to the agent that another user holds. */
@Serializable
data class AgentHandshakeConcurrentConnection(val userIdentity: String)

@Serializable
data class AgentHandshakeConcurrentConnectionsCapability(
    val connections: List<AgentHandshakeConcurrentConnection>,
    val canKickUsers: Boolean,
)

@Serializable
data class AgentHandshakeServerCapabilities(
    val concurrentConnectionsCapability: AgentHandshakeConcurrentConnectionsCapability,
)

/** The lines of the handshake, one JSON object a line, before the RPC transport takes over the streams. */
@Serializable
sealed interface AgentHandshakeMessage {
    @Serializable @SerialName("serverHello")
    data class ServerHello(val version: AgentHandshakeVersionNumber, val capabilities: AgentHandshakeServerCapabilities) : AgentHandshakeMessage
    @Serializable @SerialName("clientHello")
    data class ClientHello(val version: AgentHandshakeVersionNumber) : AgentHandshakeMessage
    /** The client asks the agent to replace itself with a version of at least [minimalVersion]. */
    @Serializable @SerialName("updateYourself")
    data class UpdateYourself(val minimalVersion: AgentHandshakeVersionNumber) : AgentHandshakeMessage
    @Serializable @SerialName("clientTooOld")
    data class ClientTooOld(val minimalVersion: AgentHandshakeVersionNumber) : AgentHandshakeMessage
    @Serializable @SerialName("checkSuccess")
    data object CheckSuccess : AgentHandshakeMessage
    @Serializable @SerialName("willUpdate")
    data object WillUpdate : AgentHandshakeMessage
    @Serializable @SerialName("updateDeny")
    data object UpdateDeny : AgentHandshakeMessage
    @Serializable @SerialName("quit")
    data object Quit : AgentHandshakeMessage
    @Serializable @SerialName("abort")
    data object Abort : AgentHandshakeMessage
}

/** The handshake went wrong: a broken or unexpected message. */
class AgentHandshakeException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** How the handshake ended on the client's side. */
sealed interface AgentHandshakeResult {
    data object Success : AgentHandshakeResult
    data object ServerWillUpdate : AgentHandshakeResult
    data object UserCancelled : AgentHandshakeResult
    data class Error(val errorMessage: String?) : AgentHandshakeResult
    /** The agent is too old for this client; [redeploy] when the user chose to replace it. */
    data class ClientFailure(val localVersion: AgentHandshakeVersionNumber, val remoteVersion: AgentHandshakeVersionNumber, val redeploy: Boolean) : AgentHandshakeResult
    /** This client is too old for the agent, which needs at least [minimalVersion]. */
    data class ServerFailure(val localVersion: AgentHandshakeVersionNumber, val minimalVersion: AgentHandshakeVersionNumber) : AgentHandshakeResult
}

/** What the user decides when the agent is busy with someone else or must be replaced. */
interface AgentHandshakeClientDecisions {
    suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean
    suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String): Boolean
}

object AgentHandshakeUtils {
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }

    fun sendAgentHandshakeMessage(writer: Writer, message: AgentHandshakeMessage) {
        writer.write(json.encodeToString(AgentHandshakeMessage.serializer(), message))
        writer.write("\n")
        writer.flush()
    }

    /** The next message; an [AgentHandshakeMessage.Abort] fails unless [abortAllowed]. */
    fun readAgentHandshakeMessage(reader: BufferedReader, abortAllowed: Boolean = false): AgentHandshakeMessage {
        val line = reader.readLine() ?: throw AgentHandshakeException("The other side closed the connection during the handshake")
        val message = try {
            json.decodeFromString(AgentHandshakeMessage.serializer(), line)
        } catch (e: SerializationException) {
            throw AgentHandshakeException("Malformed handshake message: $line", e)
        } catch (e: IllegalArgumentException) {
            throw AgentHandshakeException("Malformed handshake message: $line", e)
        }
        if (message == AgentHandshakeMessage.Abort && !abortAllowed) throw AgentHandshakeException("The other side aborted the handshake")
        return message
    }
}

/** The client's side of the handshake, the counterpart of the agent's side that answers it. */
class AgentHandshakeProcedure(private val versionProvider: AgentHandshakeVersionProvider) {
    suspend fun clientPart(
        reader: BufferedReader,
        writer: Writer,
        clientDecisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeResult = try {
        clientPartImpl(reader, writer, clientDecisions, supportsRedeploy)
    } catch (e: AgentHandshakeException) {
        AgentHandshakeResult.Error(e.message)
    } catch (e: java.io.IOException) {
        AgentHandshakeResult.Error(e.message ?: e.toString())
    }

    private suspend fun clientPartImpl(
        reader: BufferedReader,
        writer: Writer,
        decisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeResult {
        val hello = AgentHandshakeUtils.readAgentHandshakeMessage(reader) as? AgentHandshakeMessage.ServerHello
            ?: throw AgentHandshakeException("Expected the server hello")
        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.ClientHello(versionProvider.version))
        val others = hello.capabilities.concurrentConnectionsCapability.connections
        if (others.isNotEmpty() && !decisions.shouldKickUsersAndConnect(others.first().userIdentity)) {
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
            return AgentHandshakeResult.UserCancelled
        }

        if (hello.version < versionProvider.minimalVersion) {
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.UpdateYourself(versionProvider.minimalVersion))
            return when (val answer = AgentHandshakeUtils.readAgentHandshakeMessage(reader)) {
                AgentHandshakeMessage.WillUpdate -> AgentHandshakeResult.ServerWillUpdate
                AgentHandshakeMessage.UpdateDeny -> {
                    val redeploy = supportsRedeploy && decisions.shouldCloseAgentAndRedeploy(others.firstOrNull()?.userIdentity.orEmpty())
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, if (redeploy) AgentHandshakeMessage.Quit else AgentHandshakeMessage.Abort)
                    AgentHandshakeResult.ClientFailure(versionProvider.version, hello.version, redeploy)
                }
                else -> throw AgentHandshakeException("Expected the answer to the update request, got: $answer")
            }
        }

        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.CheckSuccess)
        return when (val answer = AgentHandshakeUtils.readAgentHandshakeMessage(reader)) {
            AgentHandshakeMessage.CheckSuccess -> AgentHandshakeResult.Success
            is AgentHandshakeMessage.ClientTooOld -> AgentHandshakeResult.ServerFailure(versionProvider.version, answer.minimalVersion)
            else -> throw AgentHandshakeException("Expected the version check reply, got: $answer")
        }
    }
}
