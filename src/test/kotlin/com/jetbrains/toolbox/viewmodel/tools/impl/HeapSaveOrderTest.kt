package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.entry.ToolboxApplicationBootstrapDependencies
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.koin.core.context.stopKoin

/** The max heap typed last in an installed tool's Configuration is the one its channel keeps. */
class HeapSaveOrderTest {
    private val fileSystem = FileSystem.SYSTEM
    private val data = Files.createTempDirectory("data").toOkioPath()

    /** Holds what the view model dispatches; [runLastFirst] runs it newest first, as a pool's threads may. */
    private val dispatched = ArrayDeque<Runnable>()
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = synchronized(dispatched) { dispatched.addLast(block) }
    }

    private fun runLastFirst() {
        while (true) (synchronized(dispatched) { dispatched.removeLastOrNull() } ?: return).run()
    }

    /** An IDE of the feed (offline mode, served from a local server) with its IDE directories under [data]. */
    private fun feed(server: HttpServer): String {
        val bytes = ByteArrayOutputStream().also { out ->
            TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
                tar.putArchiveEntry(TarArchiveEntry("bin/idea.sh").apply { size = 10; mode = "755".toInt(8) })
                tar.write("#!/bin/sh\n".toByteArray())
                tar.closeArchiveEntry()
            }
        }.toByteArray()
        server.createContext("/ide.tar.gz") { exchange ->
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val directories = listOf("config", "system", "log", "plugins").joinToString { """"idea.$it.path": "${data / it}"""" }
        return """{"feed_items": [{"id": "IDE", "name": "The IDE", "version": "2023.3", "build": "233.1.1",
            "quality": {"name": "release", "order_value": 0},
            "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost:${server.address.port}/ide.tar.gz", "size": ${bytes.size},
                        "checksums": [{"alg": "sha-256", "value": "$sha256"}], "command": "bin/idea.sh"},
            "intellij_platform": {"product_code": "IU", "shell_script_name": "idea", "default_config_directories": {$directories}}}]}"""
    }

    @Test
    fun `typing 20480 keeps 20480 although 2048 was saved on the way and its save ran last`() = runBlocking {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { start() }
        val paths = object : WellKnownPaths by StandardPaths {
            override val toolboxDataLocation = data
            override val toolboxCacheLocation = data / "cache"
            override val toolboxSystemDataLocation = data / "system"
        }
        fileSystem.write(data / "local.feed") { writeUtf8(feed(server)) }
        fileSystem.write(data / "offline_config.json") { writeUtf8("""{"feed_files": ["${data / "local.feed"}"]}""") }
        val koin = ToolboxContainerCreator.createFullToolboxContainer(
            ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", fileSystem).module,
            CommandLine(arrayOf("--offline-mode")), javaClass.classLoader, emptyList(), submitExceptionsToAnalyzer = false
        )
        try {
            koin.get<RemoteApplicationsAccess>().updateRemoteFeed(null)
            withTimeout(30.seconds) {
                while (koin.get<AvailableToolsFacade>().builds.queryBuildOrNull(BuildPredicate.specific(ToolId("IDE"), BuildNumber("233.1.1"), "2023.3")) == null) delay(100)
            }
            val toolManager = koin.get<ToolManager>()
            val channelId = toolManager.install(ToolId("IDE"), "2023.3", BuildNumber("233.1.1"), installationDirectory = data / "apps" / "ide")
            withTimeout(30.seconds) { toolManager.model.first { it[channelId] is ChannelState.Idle } }
            // Built as the tool's Settings screen gets it, with a dispatcher this test runs
            val viewModel = InstalledToolMetaViewModelImpl.create(
                channelId.value, koin.get(), koin.get(), koin.get(), koin.get<EnterpriseToolboxSettingsProvider>(), koin.get(), koin.get(),
                koin.get(), koin.get(), koin.get<SettingsManager>().settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
                koin.get<I18nManager>().state, CoroutineScope(dispatcher),
            )
            val settings = withTimeout(30.seconds) { viewModel.state.first { it?.settings?.configurationSection?.intellijSettings != null } }!!
                .settings!!.configurationSection.intellijSettings!!
            viewModel.onIntellijSettingsChanged(settings.copy(xmx = "2560m"))
            runLastFirst()
            // Typed over 2560, the heap field saves each key that reaches the minimum: 2048 on the way to 20480
            viewModel.onIntellijSettingsChanged(settings.copy(xmx = "2048m"))
            viewModel.onIntellijSettingsChanged(settings.copy(xmx = "20480m"))
            runLastFirst()
            assertEquals("20480m", (toolManager.state.getValue(channelId).value as ChannelState).channel.intellij?.xmx)
        } finally {
            server.stop(0)
            runCatching { stopKoin() }
        }
    }
}
