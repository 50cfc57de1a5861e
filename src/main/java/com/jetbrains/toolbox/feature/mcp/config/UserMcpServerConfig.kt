package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.platform.image.ImageKey
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

/** One stored value of a server's command line, working directory or environment. */
@Serializable
sealed interface UserMcpConfigArgument {
  /** A plain value. */
  @Serializable
  data class ValueArgument(val value: String) : UserMcpConfigArgument

  /** The path of the project the host works on, followed by [suffix]. */
  @Serializable
  data class ProjectPathArgument(val suffix: String) : UserMcpConfigArgument

  /** A value kept in the keychain under [secretId]. */
  @Serializable
  data class KeychainSecretArgument(val secretId: Uuid) : UserMcpConfigArgument
}

/** A value as the user entered it, before secrets are moved to the keychain. */
sealed interface UserArgumentRequest {
  data class ValueArgumentRequest(val value: String, val isSecret: Boolean = false) : UserArgumentRequest

  data class ProjectPathArgumentRequest(val suffix: String) : UserArgumentRequest
}

/** How the user configured a server: from a template or by hand, run locally or reached over HTTP. */
@Serializable
sealed interface UserMcpServerConfig {
  /** A template's command line with the user's values for its parameters. */
  @Serializable
  data class StdioTemplateConfig(
    val workingDirectory: UserMcpConfigArgument? = null,
    val parameters: Map<String, List<UserMcpConfigArgument>> = emptyMap(),
  ) : UserMcpServerConfig

  @Serializable
  data class StdioConfig(
    val workingDirectory: UserMcpConfigArgument?,
    val command: String,
    val commandArguments: List<UserMcpConfigArgument>,
    val env: Map<String, UserMcpConfigArgument>,
  ) : UserMcpServerConfig

  /** A template's remote server; the URL comes from the template. */
  @Serializable
  class RemoteTemplateConfig : UserMcpServerConfig {
    override fun equals(other: Any?): Boolean = other is RemoteTemplateConfig
    override fun hashCode(): Int = 1
  }

  @Serializable
  data class RemoteConfig(
    val url: String,
    val transport: McpRemoteServerTransport = McpRemoteServerTransport.SHTTP,
  ) : UserMcpServerConfig
}

/** The authorization the user chose for a remote server. */
sealed interface RemoteServerRequestedAuth {
  data object OAuth : RemoteServerRequestedAuth

  data class AccessToken(val accessToken: String) : RemoteServerRequestedAuth

  data object Unsecured : RemoteServerRequestedAuth
}

/** What a catalogue template runs. */
sealed interface McpServerTemplateConfig {
  /**
   * A local command; [args] and [env] values may hold `${user_config.<key>}` for the user's values of [parameters]
   * and `${project_path}` for the project's path.
   */
  data class Stdio(
    val command: String,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val parameters: Map<String, DxtUserConfigParameter> = emptyMap(),
  ) : McpServerTemplateConfig

  /** A remote server; [xGateProxy] when it is served through the XGate proxy. */
  data class Remote(
    val url: String,
    val transport: McpRemoteServerTransport = McpRemoteServerTransport.SHTTP,
    val xGateProxy: Boolean = false,
  ) : McpServerTemplateConfig
}

data class McpServerTemplateInfo(
  val title: String,
  val description: String,
  val homepage: String? = null,
  val image: ImageKey? = null,
)
