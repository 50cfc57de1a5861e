/*
 * Checks how a tool's remote channel is associated with a client connection handle, driven by a
 * flow of raw interfaces. The fakes report one process on channel idea-1 whose status link has
 * fingerprint abc, and the handle manager finds the prepared client only for that fingerprint. The
 * test waits until both watchers collect the flow, then publishes the fake interfaces. It polls
 * until the tool maps to the client, then publishes null and polls until the mapping is gone.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ToolToConnectionAssociationTest {
    private val channel = RemoteChannelId("idea-1")
    /**
     * Its creation link carries fp=abc in the fragment, the same fingerprint as the process status
     * below.
     */
    private val client = JBClientConnectionHandle(
        JBClientCreationInfo(
            "uid", URI("tcp://localhost:5990#fp=abc"), URI("http://localhost:63342"),
            ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber("241.1")),
        )
    )

    private val processes = object : ToolProcessService {
        override fun processes() = flowOf(setOf(ToolProcessIdDto("p1")))
        // Every process reports the same active state on channel idea-1, whose remote-dev status
        // link has fingerprint abc.
        override fun getState(id: ToolProcessIdDto) = flowOf<ToolProcessStateDto>(
            ToolProcessStateDto.ToolActiveDto(
                7, channel, emptyList(),
                ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto(7, "tcp://remote:5990#fp=abc", true, 0, false, "IU", "241.1"),
            )
        )
        override fun getProcessesByChannelId(channelId: RemoteChannelId) = flowOf(listOf(ToolProcessIdDto("p1")))
        override suspend fun shutdown(id: ToolProcessIdDto, forced: Boolean) = false
        override suspend fun destroy(pids: List<Long>, forced: Boolean, timeoutMillis: Long) = false
    }

    /**
     * Only getToolProcessService is given. The fallback throws UnsupportedOperationException named
     * after the called method, so an unexpected call fails the test.
     */
    private val connection = fake<RawInterfaces>("getToolProcessService" to processes) { name, _ -> throw UnsupportedOperationException(name) }

    private val handles = object : JBClientConnectionHandleManager {
        // Creating a handle throws, so the test fails if the association creates a new client
        // instead of finding the running one.
        override suspend fun createConnectionHandle(info: JBClientCreationInfo) = throw UnsupportedOperationException()
        override suspend fun restartConnectionHandle(handle: JBClientConnectionHandle, info: JBClientCreationInfo) = Unit
        // Returns the client only for fingerprint "abc", and null for any other value, including
        // null.
        override fun findConnectionByFingerprint(fingerprint: String?) = client.takeIf { fingerprint == "abc" }
    }

    @Test
    fun `a client still running is tied to its tool on connecting and let go when the connection ends`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // The association is bound to an ssh environment and lives in the test's scope.
            val association = ToolToConnectionAssociationManager().create(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "env"), scope)
            val rawInterfaces = MutableStateFlow<RawInterfaces?>(null)
            scope.launch { association.watchToolRecoveryLifetime(rawInterfaces, handles) }
            scope.launch { association.watchConnectionLifetime(rawInterfaces, handles) }
            // Waits until both watchers are collecting before the first check and before the value
            // changes.
            withTimeout(5_000) { rawInterfaces.subscriptionCount.first { it == 2 } }
            assertNull(association.getConnectionForTool(channel))

            rawInterfaces.value = connection
            // The association updates asynchronously, so the test polls every 10 ms for up to 5
            // seconds instead of reading once.
            withTimeout(5_000) { while (association.getConnectionForTool(channel) == null) delay(10) }
            assertSame(client, association.getConnectionForTool(channel))

            // Publishing null ends the connection from the watchers' side, and the mapping must
            // then be cleared.
            rawInterfaces.value = null
            withTimeout(5_000) { while (association.getConnectionForTool(channel) != null) delay(10) }
        } finally {
            // Cancelling stops both watchers, even when an assertion above has failed.
            scope.cancel()
        }
    }
}
