/*
 * Notifies running IDEs over their local HTTP endpoint and finds that endpoint from the IDE's VM
 * options. notifyRestart checks that the IDE runs, then sends a restart-notification request whose
 * JSON body carries this program's build number, the tool id and the payload. The endpoint lookup
 * reads a token and a port-file path from system properties in the VM options, then the port from
 * that file. The HTTP client is built on first use and then shared.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okio.FileSystem
import okio.Path.Companion.toPath
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Tells running IDEs that they should restart.
 */
interface IntelliJNotifier {
    /** False when the IDE is not running or did not take the notification. */
    suspend fun notifyRestart(toolInstance: ToolInstance, payload: NotificationPayload): Boolean
}

class RestartNotificationRequest(toolInstance: ToolInstance, private val payload: NotificationPayload) :
    IntelliJRequest<Unit>(toolInstance, "restart-notification", Unit.serializer()) {
    /**
     * A getter, so the body is encoded again on each access.
     */
    override val body: String
        get() = Json.encodeToString(
            IntelliJApiNotification.serializer(),
            IntelliJApiNotification(Build.buildNumber, toolInstance.tool.toolId.value, payload),
        )
}

class IntelliJNotifierImpl(
    private val responseManager: IntelliJResponseManager,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
) : IntelliJNotifier {
    override suspend fun notifyRestart(toolInstance: ToolInstance, payload: NotificationPayload): Boolean {
        if (!toolRunningStatusChecker.isRunning(toolInstance)) return false
        return try {
            // Only a non-null response counts as delivered; exceptions other than throttling reach
            // the caller.
            responseManager.sendNotification(RestartNotificationRequest(toolInstance, payload)) != null
        } catch (e: IntelliJResponseManager.TooManyRequestsException) {
            // Throttling is reported like a tool that isn't running.
            false
        }
    }
}

/**
 * Reads the notification token and port file from the IDE's VM options; the port file holds the
 * port of the IDE's local endpoint.
 */
class IntelliJLocalAddressInfoProviderImpl(
    private val vmOptionsManager: VmOptionsManager,
    private val vmOptionsUtil: VmOptionsUtil,
    private val fileSystem: FileSystem,
) : IntelliJLocalAddressInfoProvider {
    override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
        // No VM options path means no endpoint.
        val vmoptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null
        val options = try {
            // A VM options file that fails to load gives null instead of an exception.
            vmOptionsManager.createProvider(vmoptionsPath)
        } catch (e: Exception) {
            return null
        }
        // A blank token or port-file path also gives null.
        val token = options.getSystemProperty("toolbox.notification.token")?.value?.takeIf { it.isNotBlank() } ?: return null
        val portFile = options.getSystemProperty("toolbox.notification.portFile")?.value?.takeIf { it.isNotBlank() }?.toPath() ?: return null
        val port = try {
            // trim lets a trailing newline pass, e.g. "63342\n" gives 63342; text that is not a
            // number gives null through the catch.
            fileSystem.read(portFile) { readUtf8() }.trim().toInt()
        } catch (e: Exception) {
            // the port file is missing while the IDE does not run
            return null
        }
        // Ports outside 100..65535 give no address.
        if (port !in 100 until 65536) return null
        // Without a modification time the time falls back to the epoch start.
        val createdAt = fileSystem.metadataOrNull(portFile)?.lastModifiedAtMillis ?: 0L
        // The address is always the IPv4 loopback with the port read above.
        return IntelliJLocalAddressInfo("http://127.0.0.1:$port", token, Instant.fromEpochMilliseconds(createdAt))
    }
}

/**
 * Local endpoints only: no proxy and short timeouts.
 */
class IntellijNotificationsHttpClientProviderImpl : IntellijNotificationsHttpClientProvider {
    /**
     * lazy builds the client once, on first access, and every later call shares it.
     */
    override val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
