package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink.Companion.linkFor
import fleet.kernel.change
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Why a host could not be linked to a user's server. */
sealed interface McpHostServerLinkError {
  val message: String

  /** The server's configuration uses the project path and the host has no project. */
  data object MissingProjectPath : McpHostServerLinkError {
    override val message: String get() = "The server needs a project path, and this client has no project"
  }

  /** A remote server has no authorization yet. */
  data object NotAuthorized : McpHostServerLinkError {
    override val message: String get() = "The server is not authorized yet"
  }

  data class Error(override val message: String) : McpHostServerLinkError
}

/** The result of resolving one configured argument for a host. */
sealed interface ArgumentValueResult {
  data class Value(val value: String) : ArgumentValueResult

  sealed interface Failure : ArgumentValueResult {
    data object MissingProjectPath : Failure
  }
}

/**
 * Links every host with every active user server: each link resolves the server's configuration for the host's
 * project and opens a client connection, again whenever the server's authorization changes.
 */
fun connectServers(scope: CoroutineScope): Job = scope.launch {
  each(McpHost).launchOnEach { host ->
    activeUserMcpServers().launchOnEach { server -> linkServer(host, server) }
  }
}

private suspend fun linkServer(host: McpHost, server: UserMcpServer) {
  val link = change { server.linkFor(host) ?: McpHostServerLink.link(host, server) }
  try {
    linkConnection(host, server, link)
  } finally {
    // A server that stops being active, or is removed, takes its link and connection away from the host.
    withContext(NonCancellable) {
      change { if (link.exists()) delete(link) }
    }
  }
}

private suspend fun linkConnection(host: McpHost, server: UserMcpServer, link: McpHostServerLink) {
  withEntities(link) {
    query { server.remoteServerAuthConfig }.collectLatest { authConfig ->
      val config = try {
        serverConfig(host, server, authConfig)
      } catch (e: LinkFailure) {
        e.error
      } catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        McpHostServerLinkError.Error(e.localizedMessage ?: e.toString())
      }
      change {
        link.clientConnection?.let { delete(it) }
        when (config) {
          is McpServerConfig -> link.setConnection(McpClientConnection.new(config, toolNamePrefix(server)))
          is McpHostServerLinkError -> link.setError(config)
        }
      }
      awaitCancellation()
    }
  }
}

/** Waits until every active user server's link for [host] has either failed or made a connection attempt that ended. */
suspend fun waitForConnectionAttempts(host: McpHost) {
  waitFor {
    UserMcpServer.all().filter { it.isActive }.all { server ->
      val link = server.linkFor(host) ?: return@all false
      link.isCompleted && link.clientConnection?.isCompleted() != false
    }
  }
}

/** Tool names that more than one server offers are exposed with this prefix, e.g. "github_". */
private fun toolNamePrefix(server: UserMcpServer): String =
  (server.title ?: server.serverTemplateId?.value ?: "server${server.eid}")
    .lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_') + "_"

private class LinkFailure(val error: McpHostServerLinkError) : Exception(error.message)

private suspend fun serverConfig(host: McpHost, server: UserMcpServer, authConfig: RemoteServerAuthConfig?): Any {
  val projectPath = host.projectId?.value
  return when (val config = server.serverConfig) {
    is UserMcpServerConfig.StdioConfig -> McpServerConfig.Stdio(
      command = config.command,
      args = config.commandArguments.map { it.resolve(projectPath) },
      env = config.env.mapValues { (_, value) -> value.resolve(projectPath) },
      workingDirectory = config.workingDirectory?.let { workingDirectory(it, projectPath) },
    )

    is UserMcpServerConfig.StdioTemplateConfig -> {
      val template = templateConfig<McpServerTemplateConfig.Stdio>(server)
      val values = config.parameters.mapValues { (_, arguments) -> arguments.map { it.resolve(projectPath) } }
      McpServerConfig.Stdio(
        command = template.command,
        args = template.args.flatMap { substituteAll(it, values, projectPath) },
        env = template.env.mapValues { (_, value) -> substituteAll(value, values, projectPath).joinToString(",") },
        workingDirectory = config.workingDirectory?.let { workingDirectory(it, projectPath) },
      )
    }

    is UserMcpServerConfig.RemoteConfig ->
      McpServerConfig.Remote(config.url, config.transport, accessToken(authConfig))

    is UserMcpServerConfig.RemoteTemplateConfig -> {
      val template = templateConfig<McpServerTemplateConfig.Remote>(server)
      McpServerConfig.Remote(template.url, template.transport, accessToken(authConfig))
    }
  }
}

private suspend fun accessToken(authConfig: RemoteServerAuthConfig?): String? =
  (authConfig ?: throw LinkFailure(McpHostServerLinkError.NotAuthorized)).accessToken()

private inline fun <reified T : McpServerTemplateConfig> templateConfig(server: UserMcpServer): T {
  val template = server.findTemplate()
    ?: throw LinkFailure(McpHostServerLinkError.Error("Server template '${server.serverTemplateId}' not found"))
  return template.config as? T
    ?: throw LinkFailure(McpHostServerLinkError.Error("Server template '${server.serverTemplateId}' has another kind"))
}

private suspend fun UserMcpConfigArgument.resolve(projectPath: String?): String =
  when (val result = argumentValue(projectPath)) {
    is ArgumentValueResult.Value -> result.value
    ArgumentValueResult.Failure.MissingProjectPath -> throw LinkFailure(McpHostServerLinkError.MissingProjectPath)
  }

private fun workingDirectory(argument: UserMcpConfigArgument, projectPath: String?): String =
  argument.workingDirectoryValue(projectPath) ?: throw LinkFailure(McpHostServerLinkError.MissingProjectPath)

private val placeholder = Regex("""\$\{(user_config\.([^}]+)|project_path)}""")

/**
 * Replaces `${user_config.<key>}` with the user's values for the key and `${project_path}` with the project's
 * path; a template value that is only one user-config placeholder gives one argument per value.
 */
private fun substituteAll(template: String, values: Map<String, List<String>>, projectPath: String?): List<String> {
  placeholder.matchEntire(template)?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.let { key ->
    return values[key].orEmpty()
  }
  return listOf(placeholder.replace(template) { match ->
    val key = match.groupValues[2]
    if (key.isEmpty()) projectPath ?: throw LinkFailure(McpHostServerLinkError.MissingProjectPath)
    else values[key].orEmpty().joinToString(" ")
  })
}
