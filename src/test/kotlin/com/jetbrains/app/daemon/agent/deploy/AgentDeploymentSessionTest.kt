package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcessImpl
import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.AppLoggerBridge
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeploymentDownloadRequestHandler
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeploymentLoggingCallbacks
import com.jetbrains.toolbox.gateway.deploy.toDaemon
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.junit.jupiter.api.io.TempDir

class AgentDeploymentSessionTest {
    @TempDir
    lateinit var dir: Path

    /** Runs each "remote" command with this machine's shell, with [home] as the host's home folder. */
    private fun localHost(home: Path, scope: CoroutineScope) = object : SshConnection {
        override val sshConnectionId = SshConnectionId("local")
        override suspend fun executeCommand(command: Array<String>, redirectStderrToStdout: Boolean, allocateDynamicProxy: Boolean, allocatePty: Boolean): SshProcess {
            val builder = ProcessBuilder("sh", "-c", command.joinToString(" ")).redirectErrorStream(redirectStderrToStdout)
            builder.environment().apply { put("HOME", home.toString()); remove("XDG_CACHE_HOME") }
            return OpenSshProcessImpl("local", command, null, emptyList(), builder, null, scope)
        }
    }

    @Test
    fun `the agent build is uploaded, unpacked and started, and its connection details are read`() = runBlocking {
        val build = dir.resolve("build").also { it.resolve("bin").createDirectories(); it.resolve("jbr").createDirectories() }
        build.resolve("bin/toolbox-cli").writeText(
            "#!/bin/sh\n[ \"$1\" = --version ] && exit 0\n" +
            "echo 'CONNECTION DETAILS {\"rpcListenOn\":{\"type\":\"tcp\",\"address\":\"127.0.0.1\",\"port\":4242},\"authToken\":\"secret\"}'\nsleep 30\n"
        )
        build.resolve("bin/toolbox-cli").toFile().setExecutable(true)
        val archive = dir.resolve("agent.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "-czf", archive.toString(), "-C", build.toString(), ".").start().waitFor())

        val provider = object : AgentDistributionProvider {
            override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean) = DistributionInfo(archive.toUri(), null)
            override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? = null
            override suspend fun getAgentBuild(os: OS, arch: Arch) = "1.0"
        }
        val unusedDownloads = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, m, _ -> error(m.name) } as DownloadManager
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val home = dir.resolve("home").createDirectories()
        try {
            val (variables, urls) = ToolboxAgentDeployUtils.prepareVariablesToSet(provider.toDaemon(), false, null, false, 1)
            val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(notr("")))
            val session = AgentDeploymentSession(
                false, DeploymentTarget.NotWindows, localHost(home, scope), scope, variables, "env", AppLoggerBridge(),
                SshToolboxAgentDeploymentDownloadRequestHandler(FileSystem.SYSTEM, provider, unusedDownloads, description, urls, AppLoggerBridge()),
                SshToolboxAgentDeploymentLoggingCallbacks,
            )

            val (process, details) = withTimeout(60_000) { session.deployEverything() }
            process.close(forcefully = true)

            assertEquals(DaemonConnectionDetails(DaemonListenOn.Tcp("127.0.0.1", 4242), null, "secret"), details)
            assertTrue(home.resolve(".cache/JetBrains/ToolboxAgent/1.0/bin/toolbox-cli").exists())
        } finally {
            scope.cancel()
        }
    }
}
