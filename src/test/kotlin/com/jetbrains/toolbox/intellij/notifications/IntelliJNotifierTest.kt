/*
 * Checks the restart notification path. The notifier asks the running-status checker, and only for
 * a running IDE does it send the payload through the response manager to the address found from
 * the IDE's VM options. A loopback HTTP server plays the IDE and records each request's
 * Authorization header and body. The test first has the VM options manager add the token and
 * port-file properties, then writes the server's port into that port file.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A running IDE hears of a restart at the local address its VM options name, with their token. */
class IntelliJNotifierTest {
    private val fileSystem = FileSystem.SYSTEM
    private val temp = Files.createTempDirectory("notify").toOkioPath()
    private val vmOptions = VmOptionsManagerImpl(fileSystem, VmOptionsValidator(fileSystem, temp / "ports"))
    private val toolInstance = ToolInstance(
        Channel(installationDirectory = temp / "ide", extensions = listOf(IntelliJChannelExtension(defaultVmOptionsLocation = false))),
        InstalledTool(
            toolId = ToolId("IDE"), toolName = "IDE", icon = null, versionName = "2025.1", majorVersion = null,
            buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = null,
            supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
        ),
    )
    /**
     * The status checker reads this at each notifyRestart, so the test flips it between calls.
     */
    private var running = true
    private val notifier = IntelliJNotifierImpl(
        IntelliJResponseManagerImpl(IntelliJLocalAddressInfoProviderImpl(vmOptions, VmOptionsUtilImpl(), fileSystem), IntellijNotificationsHttpClientProviderImpl()),
        object : ToolRunningStatusChecker {
            override suspend fun isRunning(toolInstance: ToolInstance) = running
        },
    )

    @Test
    fun `a running IDE gets the restart notification with its token, a stopped one is not asked`() = runBlocking {
        val received = mutableListOf<String>()
        // Port 0 lets the system pick a free port; the chosen one is read back from ide.address.
        val ide = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        ide.createContext("/api/toolbox/restart-notification") { exchange ->
            received += exchange.requestHeaders.getFirst("Authorization") + " " + exchange.requestBody.readBytes().decodeToString()
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        ide.start()
        try {
            // The program writes the notification address into the IDE's VM options; the IDE writes its port there.
            val vmOptionsFile = "${temp / "ide"}.vmoptions".toPath()
            fileSystem.write(vmOptionsFile) { writeUtf8("-Xmx2048m\n") }
            // An edit with an empty block still adds the notification token and port-file
            // properties.
            vmOptions.edit(vmOptionsFile) {}
            val options = vmOptions.createProvider(vmOptionsFile)
            val token = options.getSystemProperty(VmOptionsValidator.TOKEN_PROPERTY)!!.value
            // The port file named in the options gets the server's port as plain decimal text.
            fileSystem.write(options.getSystemProperty(VmOptionsValidator.PORT_FILE_PROPERTY)!!.value.toPath()) { writeUtf8("${ide.address.port}") }

            assertTrue(notifier.notifyRestart(toolInstance, NotificationPayload(vmoptions = true)))
            assertEquals(1, received.size)
            // received joins header and body with a space, so this checks a header of toolbox
            // followed by the token and a body that opens a JSON object.
            assertTrue(received.single().startsWith("toolbox $token {"))
            assertTrue("\"vmoptions\":true" in received.single())

            running = false
            // With the IDE reported as stopped, notifyRestart returns false and sends nothing, so
            // the count stays at one.
            assertFalse(notifier.notifyRestart(toolInstance, NotificationPayload(vmoptions = true)))
            assertEquals(1, received.size)
        } finally {
            ide.stop(0)
        }
    }
}
