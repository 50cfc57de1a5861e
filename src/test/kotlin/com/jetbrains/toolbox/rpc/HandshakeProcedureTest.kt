/*
 * Checks the version handshake by running both of its sides at once: the agent's serverPart on its
 * own thread and the program's clientPart on the test thread, joined by two pairs of pipes. Each
 * test gives the two sides different version and minimal-version pairs. It then checks the
 * HandshakeResult that each side reports.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class HandshakeProcedureTest {
    /**
     * Builds a version provider from two ints, so a test can set each side's current and oldest
     * accepted version in one call.
     */
    private fun versions(version: Int, minimal: Int) = object : AgentNetworkApiInfoProvider {
        override val version = VersionNumber(version)
        override val minimalVersion = VersionNumber(minimal)
    }

    /**
     * Agrees to kick users and connect, and always declines to close the agent and redeploy; the
     * failures expected below carry redeploy = false.
     */
    private val noDecisions = object : ClientDecisions {
        override suspend fun shouldKickUsersAndConnect(userIdentity: String?) = true
        override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?) = false
    }

    /** Runs the program's side against the agent's side over in-memory pipes; (client result, agent result). */
    private fun handshake(client: AgentNetworkApiInfoProvider, agent: AgentNetworkApiInfoProvider): Pair<HandshakeResult, HandshakeResult> {
        // Piped streams block the reader until the writer sends, so the two ends of each pipe must
        // run on different threads. That is why the agent side gets its own thread.
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient)
        var agentResult: HandshakeResult? = null
        val agentThread = thread {
            // The result is written on the agent thread and read after join.
            agentResult = HandshakeProcedure(agent).serverPart(agentIn.bufferedReader(), toClient.bufferedWriter())
        }
        val clientResult = runBlocking {
            HandshakeProcedure(client).clientPart(clientIn.bufferedReader(), toAgent.bufferedWriter(), noDecisions, supportsRedeploy = true)
        }
        // The join waits at most 10 seconds. If the agent has not finished by then, agentResult is
        // still null and the !! on the next line throws.
        agentThread.join(10_000)
        return clientResult to agentResult!!
    }

    @Test
    fun `matching versions connect`() {
        assertEquals(HandshakeResult.Success to HandshakeResult.Success, handshake(versions(3, 2), versions(3, 2)))
    }

    @Test
    fun `an agent older than the program needs is refused on both sides`() {
        val (client, agent) = handshake(client = versions(3, 3), agent = versions(2, 1))
        // Each failure names the reporting side's own version first and the peer's second: the
        // client reports (3, 2) and the agent reports (2, 3).
        assertEquals(HandshakeResult.ClientFailure(VersionNumber(3), VersionNumber(2), redeploy = false), client)
        assertEquals(HandshakeResult.ClientFailure(VersionNumber(2), VersionNumber(3), redeploy = false), agent)
    }

    @Test
    fun `a program older than the agent needs learns the agent's minimal version`() {
        val (client, agent) = handshake(client = versions(2, 1), agent = versions(3, 3))
        // The client is at version 2 and expects 3, the agent's minimal version. The agent's
        // minimal version and its own version are both 3, so its result has 3 twice.
        assertEquals(HandshakeResult.ServerFailure(VersionNumber(2), VersionNumber(3)), client)
        assertEquals(HandshakeResult.ServerFailure(VersionNumber(3), VersionNumber(3)), agent)
    }
}
