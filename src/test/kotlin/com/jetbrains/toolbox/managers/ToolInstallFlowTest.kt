package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxApplicationBootstrapDependencies
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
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
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.koin.core.context.stopKoin

/** A tool from a local feed file is downloaded, checked and unpacked into its channel. */
class ToolInstallFlowTest {
    private val fileSystem = FileSystem.SYSTEM

    private fun archive(): ByteArray = ByteArrayOutputStream().also { out ->
        TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
            val script = "#!/bin/sh\n".toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("bin/ide.sh").apply { size = script.size.toLong(); mode = "755".toInt(8) })
            tar.write(script)
            tar.closeArchiveEntry()
        }
    }.toByteArray()

    @Test
    fun `a tool of the feed is installed into its channel`() = runBlocking {
        val data = Files.createTempDirectory("data").toOkioPath()
        val paths = object : WellKnownPaths by StandardPaths {
            override val toolboxDataLocation: Path = data
            override val toolboxCacheLocation: Path = data / "cache"
            override val toolboxSystemDataLocation: Path = data / "system"
        }
        val packageBytes = archive()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ide.tar.gz") { exchange ->
            exchange.sendResponseHeaders(200, packageBytes.size.toLong())
            exchange.responseBody.use { it.write(packageBytes) }
        }
        server.start()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }
        val feedFile = data / "local.feed"
        fileSystem.write(feedFile) {
            writeUtf8(
                """{"feed_items": [{"id": "IDE", "name": "The IDE", "version": "2.0", "build": "2.0.1",
                   "quality": {"name": "release", "order_value": 0},
                   "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost:${server.address.port}/ide.tar.gz",
                               "size": ${packageBytes.size}, "checksums": [{"alg": "sha-256", "value": "$sha256"}], "command": "bin/ide.sh"}}]}"""
            )
        }
        val bootstrap = ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", fileSystem)
        val koin = ToolboxContainerCreator.createFullToolboxContainer(
            bootstrap.module, CommandLine(emptyArray()), javaClass.classLoader, emptyList(), submitExceptionsToAnalyzer = false
        )
        try {
            koin.get<SettingsManager>().updateSettings {
                it.copy(internal = it.internal.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feedFile.toString()))
            }
            koin.get<RemoteApplicationsAccess>().updateRemoteFeed(null)
            val builds = koin.get<AvailableToolsFacade>().builds
            withTimeout(30.seconds) {
                while (builds.queryBuildOrNull(BuildPredicate.specific(ToolId("IDE"), BuildNumber("2.0.1"), "2.0")) == null) delay(100)
            }
            val toolManager = koin.get<ToolManager>()
            val directory = data / "apps" / "ide"

            val channelId = toolManager.install(ToolId("IDE"), "2.0", BuildNumber("2.0.1"), installationDirectory = directory)
            withTimeout(20.seconds) { toolManager.model.first { it[channelId] is ChannelState.Idle } }
            assertTrue(fileSystem.exists(directory / "bin" / "ide.sh"))
        } finally {
            server.stop(0)
            runCatching { stopKoin() }
        }
    }
}
