/*
 * Checks how the shared connection base class moves the agent state and the environment
 * description through one attempt. It uses an anonymous subclass whose connectImpl runs a given
 * lambda. One pair of state flows serves three attempts in turn: one that throws, one that
 * suspends until cancelled, and one that returns a success. The flows are checked after each
 * attempt.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.rpc.TransportStatistics
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AbstractEnvironmentConnectionTest {
    /**
     * SupervisorJob keeps one failed attempt's coroutine from cancelling the scope, and with it
     * the attempts that follow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Shared by every connection this test makes, so each check reads the state that the latest
     * attempt left.
     */
    private val agent = MutableStateFlow<AgentState>(StandardAgentState.Disconnected)
    private val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
    private val environment = fake<DevEnvironment>("getId" to DevEnvironmentId(DevEnvironmentProviderId("ssh"), "user@host"))

    /**
     * Builds a connection whose attempt is the given lambda; transportStats is fixed at null.
     */
    private fun connection(attempt: suspend () -> ConnectionResult) =
        object : AbstractEnvironmentConnection(environment, agent, description, scope) {
            override val transportStats = MutableStateFlow<TransportStatistics?>(null)
            override suspend fun connectImpl() = attempt()
        }

    @Test
    fun `the agent state follows the attempt, error and a failure result when it throws, disconnected once the user cancels it, also while it runs, connected when made`() = runBlocking {
        try {
            val failed = connection { throw ConnectException("Connection refused") }
            // A thrown ConnectException does not fail the await: it becomes a Fatal result, with
            // the Error state and an Error description.
            assertEquals(ConnectionResult.Fatal, failed.result.await())
            assertEquals(StandardAgentState.Error, agent.value)
            assertIs<EnvironmentDescription.Error>(description.value)
            // Cancelling after the failure still moves the state back to Disconnected.
            failed.cancel()
            assertEquals(StandardAgentState.Disconnected, agent.value)

            val ended = connection { awaitCancellation() }
            // start() begins the attempt if it has not begun, without waiting for its result.
            ended.result.start()
            // Waiting for Connecting makes sure the cancel lands while connectImpl is suspended,
            // not before the attempt began.
            agent.first { it == StandardAgentState.Connecting }
            ended.cancel()
            // join waits for the attempt's coroutine to finish, so the state checked next is its
            // final one.
            ended.result.join()
            assertEquals(StandardAgentState.Disconnected, agent.value)

            // A returned Success is passed through as the result and leaves the state Connected.
            assertIs<ConnectionResult.Success>(connection { ConnectionResult.Success(fake()) }.result.await())
            assertEquals(StandardAgentState.Connected, agent.value)
        } finally {
            scope.cancel()
        }
    }
}
