package com.jetbrains.toolbox.api.remoteDev.connection

import com.jetbrains.toolbox.api.remoteDev.EnvironmentId
import com.jetbrains.toolbox.api.remoteDev.tools.ToolHint
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress

/** The byte streams to the program's agent on an environment. */
interface AgentConnection {
    val input: InputStream
    val output: OutputStream
}

/** Opens the [AgentConnection]; closed when the program is done with it. */
interface AgentConnectionHandle : AutoCloseable {
    suspend fun getAgentConnection(): AgentConnection
}

/** A port of the environment made reachable on this machine. */
interface ForwardedConnection {
    val localPort: Int
}

/** A [ForwardedConnection] that is closed when no longer needed. */
interface ForwardedConnectionHandle : ForwardedConnection, AutoCloseable

/** Forwards ports of an environment to this machine. */
interface HostTunnelConnector {
    enum class Protocol { TCP, UDP }

    fun isProtocolSupported(protocol: Protocol): Boolean = protocol == Protocol.TCP

    fun forwardIdePort(protocol: Protocol, remoteAddress: InetAddress, remotePort: Int, localAddress: InetAddress): ForwardedConnectionHandle
}

/** Gets the thin client ready and connects it to an IDE on an environment. */
interface ClientHelper {
    /** Installs the client that matches the IDE of version [hostIdeVersion]. */
    suspend fun prepareClient(environmentId: String, hostIdeVersion: String)
    fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?)
}

/** Starts a remote development session with an IDE of an environment. */
interface RemoteDevSessionStarter {
    suspend fun start(environmentId: EnvironmentId, toolHint: ToolHint, projectPath: String?)
}

/** The IDEs that an environment has or can have, named by hints such as a product code. */
interface RemoteToolsHelper {
    suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String>
    suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String>
    suspend fun installRemoteTool(environmentId: String, hint: String): Boolean
}

/** The proxy that the program uses, for a plugin's own connections. */
interface ToolboxProxySettings {
    fun getProxy(): java.net.Proxy?
    fun getProxySelector(): java.net.ProxySelector?
    fun getProxyAuth(): java.net.Authenticator?
}
