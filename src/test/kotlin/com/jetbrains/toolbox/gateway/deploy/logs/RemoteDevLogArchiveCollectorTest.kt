/*
 * Collects all logs for one SSH environment into a single archive and checks its contents. The
 * local collector writes a zip containing toolbox.log. The agent's log service streams a second
 * zip as a begin record, one base64 part and an end record. An environment manager with one
 * provider and one environment hands the agent's services to the collector through the
 * environment's raw interfaces. The OS integration fake completes a deferred with the path passed
 * to openPath, so the test can check that the archive written is the one opened and that it holds
 * both logs.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManagerImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.encoding.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class RemoteDevLogArchiveCollectorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * use closes the zip stream before the bytes are read, so the finished archive, not a partial
     * one, is returned.
     */
    private fun zipOf(name: String, text: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(name)); it.write(text.toByteArray()) }
    }.toByteArray()

    @Test
    fun `an environment's logs are the program's own and the agent's in one archive, opened once written`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val local = object : LocalLogCollector {
                // Each call rewrites toolbox-logs.zip under dir/local and returns it as an okio
                // path; the archive flag is ignored.
                override fun collectLocalLogs(archive: Boolean) =
                    dir.resolve("local").createDirectories().resolve("toolbox-logs.zip").apply { writeBytes(zipOf("toolbox.log", "program")) }.toOkioPath()
            }
            val agentZip = zipOf("agent.log", "agent")
            val agentLogs = object : LogsCollectorService {
                // The blob is declared as a zip of its exact byte size, then sent whole in a
                // single base64 part.
                override fun collectLogs(channelId: RemoteChannelId?, includeToolLogs: Boolean) = flowOf(
                    MultipartBlobDto.BeginDto("application/zip", agentZip.size.toLong()), MultipartBlobDto.PartDto(Base64.encode(agentZip)), MultipartBlobDto.EndDto,
                )
                override suspend fun logExists(channelId: RemoteChannelId) = true
            }
            val descriptors = object : EnvironmentDescriptorManager {
                override val environmentDescriptor = MutableStateFlow<EnvironmentDescriptorDto?>(EnvironmentDescriptorDto())
            }
            val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "me@host")
            // Answers by method name from the map, and null for any other method. The tool service
            // is a bare fake.
            val agent = fake<RawInterfaces> { name, _ ->
                mapOf("getLogsCollectorService" to agentLogs, "getEnvironmentDescriptorManager" to descriptors, "getRemoteToolService" to fake<ToolManipulationService>())[name]
            }
            // The environment's raw interfaces flow holds the agent fake above, which is how the
            // collector reaches the log service.
            val environment = fake<DevEnvironment> { name, _ ->
                mapOf("getId" to id, "getName" to MutableStateFlow("me@host"), "getRawInterfaces" to MutableStateFlow(agent))[name]
            }
            // The provider id is an inline class: its getter's JVM name is mangled and answers the plain string
            val provider = fake<DevEnvironmentProvider> { name, _ ->
                if (name.startsWith("getId")) "ssh" else mapOf("getEnvironments" to MutableStateFlow(listOf(environment)))[name]
            }
            // The provider is registered on a manager that runs in the test's scope, which is
            // cancelled in the finally block.
            val environments = DevEnvironmentManagerImpl(scope).apply { addProvider(provider) }
            val opened = CompletableDeferred<okio.Path>()
            // Completes the deferred with the opened path and returns null for every call,
            // openPath included.
            val os = fake<OSIntegrationManager> { name, args -> if (name == "openPath") opened.complete(args[0] as okio.Path); null }

            val archive = withTimeout(30_000) {
                // Temporary files go under dir/temp. The notification fake answers
                // showLogCollectionNotification with Unit, and two other collaborators are bare
                // fakes.
                RemoteDevLogArchiveCollectorImpl(
                    FileSystem.SYSTEM, fake(), fake(), local, environments, os, FileUtilsImpl(dir.resolve("temp").createDirectories(), scope), fake<NotificationManager>("showLogCollectionNotification" to Unit),
                ).collectAllLogs(id, null, true)
            }

            // await also covers the case where the path is opened only after collectAllLogs has
            // returned.
            assertEquals(archive, opened.await())
            // Directory entries are skipped. The local log appears under toolbox-logs/ and the
            // agent's log under Host/, in that order.
            ZipFile(archive.toFile()).use { zip ->
                assertEquals(listOf("toolbox-logs/toolbox.log", "Host/agent.log"), zip.entries().toList().filterNot { it.isDirectory }.map { it.name })
                // The agent entry's bytes survive the base64 round trip unchanged.
                assertEquals("agent", zip.getInputStream(zip.getEntry("Host/agent.log")).readBytes().decodeToString())
            }
        } finally {
            scope.cancel()
        }
    }
}
