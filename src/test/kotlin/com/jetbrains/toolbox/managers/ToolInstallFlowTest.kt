/*
 * Runs the program's full container in offline mode, with every data folder under a temp
 * directory. The feed is a local file listed in offline_config.json, and a loopback HttpServer
 * serves the tar.gz packages that pack builds. installed publishes build 2.0.1, installs it into
 * apps/ide and waits for the channel to be Idle. It then hands the container, the ToolManager and
 * the channel to each test. Tests then republish the feed, drive the ToolManager and wait on its
 * model or transitions. Ordering cases use the afterMove hook or the queue-backed dispatcher. The
 * server and Koin are stopped after each test.
 */
package com.jetbrains.toolbox.managers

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
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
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
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * A tool from a local feed file (offline mode) is downloaded, checked and unpacked into its channel, updated and removed,
 * and its settings are saved as typed.
 */
class ToolInstallFlowTest {
    private val fileSystem = FileSystem.SYSTEM
    /**
     * Data, cache, system data, settings, the feed file and the install directories all live under
     * this one temp directory.
     */
    private val data = Files.createTempDirectory("data").toOkioPath()
    private val directory = data / "apps" / "ide"
    private val feedFile = data / "local.feed"
    /**
     * Package name to archive bytes; the server looks up each request path without its leading
     * slash.
     */
    private val packages = mutableMapOf<String, ByteArray>()
    /**
     * Bound to loopback on a free port; the feed URLs below use that port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = packages.getValue(exchange.requestURI.path.removePrefix("/"))
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** Serves a tar.gz of [files] (name to content) as [name]; gives its url, size and checksum as feed fields. */
    private fun pack(name: String, files: Map<String, String>): String {
        // The archive is finished when use closes the tar stream, which also closes the gzip
        // stream and writes its trailer. Only then are the bytes complete for toByteArray.
        val bytes = ByteArrayOutputStream().also { out ->
            TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
                files.forEach { (file, text) ->
                    val content = text.toByteArray()
                    // Each entry's size must be set before its data is written. Mode 755, given in
                    // octal, makes the launcher and the runtime script executable once unpacked.
                    tar.putArchiveEntry(TarArchiveEntry(file).apply { size = content.size.toLong(); mode = "755".toInt(8) })
                    tar.write(content)
                    tar.closeArchiveEntry()
                }
            }
        }.toByteArray()
        packages[name] = bytes
        // SHA-256 of the exact bytes served, as lowercase hex with two digits per byte, matching
        // the checksum entry in the feed.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Returns a fragment without braces, for splicing into a package object. The four quotes
        // are the raw string's opening plus the quote before url.
        return """"url": "http://localhost:${server.address.port}/$name", "size": ${bytes.size}, "checksums": [{"alg": "sha-256", "value": "$sha256"}]"""
    }

    /**
     * Build [build] of the tool as a feed item: its launcher, a runtime that applies patches by unpacking them, and [files];
     * [fields] are added to the item as they are.
     */
    private fun feedItem(build: String, vararg files: String, fields: String = "", texts: Map<String, String> = emptyMap()): String {
        // The runtime script enters its second argument and unpacks its first. The patch command
        // passes %PATCH_FILE% then %INSTALL_DIRECTORY%, so running this "java" unpacks the patch
        // into the install directory.
        val runtime = "jbr/bin/java" to "#!/bin/sh\ncd \"$2\" && tar xzf \"$1\"\n"
        // The launcher writes its arguments to launched.txt next to bin. Each name in files gets
        // empty content, and texts is added last, so it wins when a name is repeated.
        val content = mapOf("bin/ide.sh" to "#!/bin/sh\necho \"$*\" > \"$(dirname \"$0\")/../launched.txt\"\n", runtime) + files.associateWith { "" } + texts
        // fields is spliced in verbatim after the build entry, so it must end with a comma, as the
        // intellij_platform strings below do.
        return """{"id": "IDE", "name": "The IDE", "version": "2.0", "build": "$build",$fields
                   "quality": {"name": "release", "order_value": 0},
                   "package": {"os": "linux", "type": "tar.gz", ${pack("ide-$build.tar.gz", content)}, "command": "bin/ide.sh"}}"""
    }

    /** The feed file holds [items]; waits until the program lists build [build] of them. */
    private suspend fun Koin.publish(build: String, vararg items: String, patches: String = "") {
        // Each call replaces the whole feed. Tests that publish a newer build therefore pass
        // feedItem("2.0.1") again to keep the installed build listed.
        fileSystem.write(feedFile) { writeUtf8("""{"feed_items": [${items.joinToString()}], "patches": [$patches]}""") }
        // One build of history and no backups: the program keeps these in the user's own cache folder
        get<SettingsManager>().updateSettings { it.copy(channelHistory = 1) }
        // Asks the program to read the feed again after the file and settings change.
        get<RemoteApplicationsAccess>().updateRemoteFeed(null)
        val builds = get<AvailableToolsFacade>().builds
        withTimeout(30.seconds) {
            // Polls every 100 ms, for up to 30 seconds, until the build is listed under version
            // 2.0, which every feed item here uses.
            while (builds.queryBuildOrNull(BuildPredicate.specific(ToolId("IDE"), BuildNumber(build), "2.0")) == null) delay(100)
        }
    }

    private suspend fun ToolManager.idle(channelId: ChannelId, build: String) = withTimeout(30.seconds) {
        // Waits for the channel to be Idle on this build and returns that state from the matching
        // map.
        model.first { (it[channelId] as? ChannelState.Idle)?.tool?.buildNumber == BuildNumber(build) }[channelId] as ChannelState.Idle
    }

    /** Run by the install step once the files have moved, as a scan at that moment would; null does nothing. */
    private var afterMove: (suspend () -> Unit)? = null

    /** Installs build 2.0.1 from the feed (its item with [fields]) through the program's own container, then runs [block]. */
    private fun installed(fields: String = "", block: suspend Koin.(ToolManager, ChannelId) -> Unit) = runBlocking {
        // Only the data, cache and system data locations move into the temp directory; every other
        // path is delegated to StandardPaths.
        val paths = object : WellKnownPaths by StandardPaths {
            override val toolboxDataLocation: Path = data
            override val toolboxCacheLocation: Path = data / "cache"
            override val toolboxSystemDataLocation: Path = data / "system"
        }
        val bootstrap = ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", fileSystem)
        // With --offline-mode below, this config makes the feed file the program's only feed.
        fileSystem.write(data / "offline_config.json") { writeUtf8("""{"feed_files": ["$feedFile"]}""") }
        val koin = ToolboxContainerCreator.createFullToolboxContainer(
            bootstrap.module, CommandLine(arrayOf("--offline-mode")), javaClass.classLoader,
            listOf(module {
                // The extra post-installer returns the tool unchanged, so it only adds the
                // afterMove call to the install.
                single<ToolPostInstaller>(named("afterMove")) {
                    object : ToolPostInstaller {
                        override suspend fun execute(tool: InstalledTool, target: ChannelState.HasTargetBuild) = tool.also { afterMove?.invoke() }
                    }
                }
            }),
            submitExceptionsToAnalyzer = false
        )
        try {
            koin.publish("2.0.1", feedItem("2.0.1", fields = fields))
            val toolManager = koin.get<ToolManager>()
            // install returns the channel id before the work ends; idle waits for the build to be
            // in place.
            val channelId = toolManager.install(ToolId("IDE"), "2.0", BuildNumber("2.0.1"), installationDirectory = directory)
            toolManager.idle(channelId, "2.0.1")
            koin.block(toolManager, channelId)
        } finally {
            server.stop(0)
            // The restart test stops Koin itself and starts a new container, which this call then
            // stops. runCatching keeps a failure while stopping from hiding the test's own result.
            runCatching { stopKoin() }
        }
    }

    @Test
    fun `a tool of the feed is installed into its channel`() = installed { _, _ ->
        assertTrue(fileSystem.exists(directory / "bin" / "ide.sh"))
    }

    @Test
    fun `a tool moved in the list keeps its new place`() = installed { toolManager, _ ->
        toolManager.idle(toolManager.install(ToolId("IDE"), "2.0", BuildNumber("2.0.1"), installationDirectory = data / "apps" / "ide-2"), "2.0.1")
        val tools = get<ToolStateManager>()
        // Waits until both tools are listed, then keeps their ids in the current order.
        val before = withTimeout(20.seconds) { tools.getOrderedTools().first { it.size == 2 } }.map { it.first }
        // Moving index 1 to index 0 in a two-item list reverses it, which is the order awaited
        // below.
        tools.reorderTools(1, 0)
        withTimeout(20.seconds) { tools.getOrderedTools().first { list -> list.map { it.first } == before.reversed() } }
    }

    @Test
    fun `a tool's steps are still reported after another tool is installed`() = installed { toolManager, channelId ->
        toolManager.idle(toolManager.install(ToolId("IDE"), "2.0", BuildNumber("2.0.1"), installationDirectory = data / "apps" / "ide-2"), "2.0.1")
        coroutineScope {
            // UNDISPATCHED starts collecting transitions before refresh is called, so the
            // Refreshing transition it causes cannot happen before the collector exists.
            val refreshing = async(start = CoroutineStart.UNDISPATCHED) {
                // The match is on the first channel's directory, so a transition of the apps/ide-2
                // channel does not satisfy it.
                toolManager.transitions.first { (it.toState as? ChannelState.Refreshing)?.channel?.installationDirectory == directory }
            }
            toolManager.refresh(channelId)
            withTimeout(20.seconds) { refreshing.await() }
        }
    }

    @Test
    fun `uninstalling a plain archive tool removes its directory and its channel`() = installed { toolManager, channelId ->
        toolManager.uninstall(channelId)
        // The channel must first drop out of the model; the directory check comes after.
        withTimeout(20.seconds) { toolManager.model.first { channelId !in it } }
        assertFalse(fileSystem.exists(directory))
    }

    /** The scan reports the folder deleted by hand while the channel's update waits on its download: the tool leaves the list. */
    @Test
    fun `a tool whose folder is deleted while its update downloads is removed`() = installed { toolManager, channelId ->
        server.createContext("/held") {} // never answers, so the download waits
        // The held item has no checksums, and its URL is served by the silent context above, so
        // its download never completes.
        val held = """{"id": "IDE", "name": "The IDE", "version": "2.0", "build": "2.0.2", "quality": {"name": "release", "order_value": 0},
                       "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost:${server.address.port}/held", "size": 1}}"""
        // The feed keeps 2.0.1 and adds the held 2.0.2, so 2.0.2 is offered as the update.
        publish("2.0.2", feedItem("2.0.1"), held)
        withTimeout(20.seconds) { toolManager.model.first { (it[channelId] as? ChannelState.Idle)?.changeOptions?.update != null } }
        toolManager.update(channelId)
        withTimeout(20.seconds) { toolManager.model.first { it[channelId] is ChannelState.Downloading } }
        fileSystem.deleteRecursively(directory)
        (toolManager as ToolManagerImpl).processUpdate(DetectedToolUpdate.Removed(setOf(directory)))
        // The Removed report comes while the channel is Downloading, and the channel must still
        // leave the model.
        withTimeout(20.seconds) { toolManager.model.first { channelId !in it } }
    }

    @Test
    fun `a newer build of the feed is offered at once and replaces the installed one`() = installed { toolManager, channelId ->
        publish("2.0.2", feedItem("2.0.1"), feedItem("2.0.2", "lib/new.jar"))
        // Waits until the channel offers 2.0.2 as an update before asking for it.
        withTimeout(20.seconds) { toolManager.model.first { (it[channelId] as? ChannelState.Idle)?.changeOptions?.update != null } }
        toolManager.update(channelId)
        toolManager.idle(channelId, "2.0.2")
        // new.jar exists only in the 2.0.2 archive, so its presence shows the new build was
        // unpacked.
        assertTrue(fileSystem.exists(directory / "lib" / "new.jar"))
    }

    @Test
    fun `the tool's versions list their latest build, and a newer build of the program itself is its update`() = installed { toolManager, _ ->
        val self = """{"id": "Toolbox", "name": "The program", "version": "99.0", "build": "99.0.0.1", "quality": {"name": "release", "order_value": 0},
                       "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost:${server.address.port}/none", "size": 1}}"""
        // The program's own item points at a URL that was never packed; the test only checks that
        // it is offered, never that it is downloaded.
        publish("2.0.1", feedItem("2.0.1"), self)
        val versions = withTimeout(20.seconds) { get<ToolStateManager>().getAvailableVersions(ToolId("IDE")).first { it != null } }!!
        // One version, 2.0, whose latest build is 2.0.1, although the feed also lists the
        // program's own 99.0 item.
        assertEquals(listOf("2.0" to BuildNumber("2.0.1")), versions.versions.map { it.versionName to it.latestBuild?.id })
        withTimeout(20.seconds) { toolManager.model.first { it[WellKnownChannelId.toolbox]?.changeOptions?.update?.build?.build?.id == BuildNumber("99.0.0.1") } }
    }

    @Test
    fun `a patch of the feed is applied by the installed runtime`() = installed { toolManager, channelId ->
        val patch = """{"application_id": "IDE", "from_build": "2.0.1", "to_build": "2.0.2", "os": "linux", "type": "intellij",
                        ${pack("ide-patch.tar.gz", mapOf("lib/patched.jar" to ""))},
                        "command": ["%JAVA_PATH%", "%PATCH_FILE%", "%INSTALL_DIRECTORY%"]}"""
        publish("2.0.2", feedItem("2.0.1"), feedItem("2.0.2"), patches = patch)
        // A refresh makes the channel consider the newly published patch.
        toolManager.refresh(channelId)
        // Waits until the update is offered as patches and not as a full package.
        withTimeout(20.seconds) { toolManager.model.first { (it[channelId] as? ChannelState.Idle)?.changeOptions?.update is ToolUpdate.Patches } }
        toolManager.update(channelId)
        toolManager.idle(channelId, "2.0.2")
        // patched.jar exists only in the patch archive; the 2.0.2 item has no extra files. So its
        // presence shows the patch route ran.
        assertTrue(fileSystem.exists(directory / "lib" / "patched.jar"))
    }

    @Test
    fun `an updated tool rolls back to the build before`() = installed { toolManager, channelId ->
        publish("2.0.2", feedItem("2.0.1"), feedItem("2.0.2", "lib/new.jar"))
        // Asks for exactly build 2.0.2, taken from the program's own list of builds.
        toolManager.updateTo(channelId, get<AvailableToolsFacade>().builds.queryBuildOrNull(BuildPredicate.specific(ToolId("IDE"), BuildNumber("2.0.2"), "2.0"))!!)
        toolManager.idle(channelId, "2.0.2")
        // Once 2.0.2 is in, a refresh lets the channel offer the kept 2.0.1 as a downgrade;
        // publish set channelHistory to 1.
        toolManager.refresh(channelId)
        withTimeout(20.seconds) { toolManager.model.first { (it[channelId] as? ChannelState.Idle)?.changeOptions?.downgrade != null } }
        toolManager.downgrade(channelId)
        toolManager.idle(channelId, "2.0.1")
        // new.jar came only with 2.0.2, so its absence shows the 2.0.1 files are back.
        assertFalse(fileSystem.exists(directory / "lib" / "new.jar"))
    }

    @Test
    fun `the scan finding the new build while an update moves it in does not run the update again`() = installed { toolManager, channelId ->
        val ide = """ "intellij_platform": {"product_code": "TI", "shell_script_name": "ide", "default_config_directories": {"idea.config.path": "${data / "config"}"}},"""
        val productInfo = """{"name": "The IDE", "version": "2.0", "buildNumber": "2.0.2", "productCode": "TI"}"""
        publish("2.0.2", feedItem("2.0.1"), feedItem("2.0.2", "lib/new.jar", fields = ide, texts = mapOf("product-info.json" to productInfo, "build.txt" to "TI-2.0.2")))
        withTimeout(20.seconds) { toolManager.model.first { (it[channelId] as? ChannelState.Idle)?.changeOptions?.update != null } }
        // After the files move, the hook scans the directory and feeds the result in as a Changed
        // report, as a background scan could. A null scan gives an empty list.
        afterMove = { (toolManager as ToolManagerImpl).processUpdate(DetectedToolUpdate.Changed(listOfNotNull(get<LocalToolScanner>().scanTool(directory)))) }
        toolManager.update(channelId)
        toolManager.idle(channelId, "2.0.2")
        // The update finished once, on 2.0.2, with its files in place.
        assertTrue(fileSystem.exists(directory / "lib" / "new.jar"))
    }

    /** Holds what a view model dispatches; [runLastFirst] runs it newest first, as a pool's threads may. */
    private val dispatched = ArrayDeque<Runnable>()
    /**
     * The queue is locked because dispatch can be called from whatever thread resumes a coroutine,
     * not only the test thread.
     */
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = synchronized(dispatched) { dispatched.addLast(block) }
    }

    private fun runLastFirst() {
        // Takes the newest block first until the queue is empty, so blocks queued while running go
        // ahead of older ones. The lock is not held while a block runs, so it can queue more.
        while (true) (synchronized(dispatched) { dispatched.removeLastOrNull() } ?: return).run()
    }

    /**
     * The item's intellij_platform fields point the config, system, log and plugins paths into the
     * temp directory, so the Settings screen has IntelliJ settings to edit.
     */
    @Test
    fun `typing 20480 as the max heap keeps 20480 although 2048 was saved on the way and its save ran last`() = installed(
        """ "intellij_platform": {"product_code": "IU", "shell_script_name": "idea", "default_config_directories": {${
            listOf("config", "system", "log", "plugins").joinToString { """"idea.$it.path": "${data / it}"""" }
        }}},"""
    ) { _, channelId ->
        // Built as the tool's Settings screen gets it, with a dispatcher this test runs
        val viewModel = InstalledToolMetaViewModelImpl.create(
            channelId.value, get(), get(), get(), get<EnterpriseToolboxSettingsProvider>(), get(), get(),
            get(), get(), get<SettingsManager>().settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
            get<I18nManager>().state, CoroutineScope(dispatcher),
        )
        // Waits until the view model's state carries an IntelliJ section, then edits copies of
        // those settings.
        val settings = withTimeout(30.seconds) { viewModel.state.first { it?.settings?.configurationSection?.intellijSettings != null } }!!
            .settings!!.configurationSection.intellijSettings!!
        viewModel.onIntellijSettingsChanged(settings.copy(xmx = "2560m"))
        // Sets and settles 2560m first, so the next two edits start from 2560.
        runLastFirst()
        // Typed over 2560, the heap field saves each key that reaches the minimum: 2048 on the way to 20480
        viewModel.onIntellijSettingsChanged(settings.copy(xmx = "2048m"))
        viewModel.onIntellijSettingsChanged(settings.copy(xmx = "20480m"))
        // Newest first means the work for the 20480 edit runs before the work for 2048, so the
        // 2048 save runs last.
        runLastFirst()
        // The channel's own xmx in the ToolManager state has to end at 20480m.
        assertEquals("20480m", (get<ToolManager>().state.getValue(channelId).value as ChannelState).channel.intellij?.xmx)
    }

    @Test
    fun `after a restart the installed tool's directory is scanned again`() = installed { _, _ ->
        val bootstrap = ToolboxApplicationBootstrapDependencies(get<WellKnownPaths>(), data / ".settings.json", fileSystem)
        // Stops the first container so a second one can start on the same data; the finally block
        // then stops that second one.
        stopKoin()
        val restarted = ToolboxContainerCreator.createFullToolboxContainer(
            bootstrap.module, CommandLine(arrayOf("--offline-mode")), javaClass.classLoader, emptyList(), submitExceptionsToAnalyzer = false
        )
        val toolManager = restarted.get<ToolManager>() as ToolManagerImpl
        // The installed directory comes back among the paths to scan, read from the data the first
        // container left.
        assertTrue(directory in toolManager.localToolPathManager.pathsToScan.map { it.path })
    }
}
