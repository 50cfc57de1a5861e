/*
 * Registers Koin definitions that wire the RPC layer for both the server and client sides. The
 * shared pieces expose the channel serializers under the RPC qualifier and compute an agent
 * version string. That string is stamped onto the network API version info that the handshake
 * uses. The server module builds one RemoteToolboxServer from all registered ToolboxRPCFactory
 * instances. The client module builds a new RemoteToolboxClient for each
 * RemoteToolboxClientFactory.create call, passing that call's arguments as Koin parameters.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Aliases the serializers registered as "channelSerializers" so they can also be requested under
 * the RpcSerializer.Rpc qualifier.
 */
private val serializersModule = module {
  single<SerializersModule>(named(RpcSerializer.Rpc)) {
    get(named("channelSerializers"))
  }
}

val agentVersionName = named("agentVersion")

// Snapshot builds are pinned to the compatibility token, releases to their own version.
fun strictAgentVersion(isSnapshot: Boolean, compatibilityToken: String, version: String): String =
  if (isSnapshot) compatibilityToken else version

private val withStrictAgentVersion = named("withStrictAgentVersion")

private val rpcCoreModule = module {
  // For example, a snapshot build yields Build.buildIdentifier, while a release yields
  // Build.buildNumber as text.
  single(agentVersionName) { strictAgentVersion(Build.isSNAPSHOT, Build.buildIdentifier, Build.buildNumber.toString()) }
  single {
    HandshakeProcedure(
      versionProvider = get(withStrictAgentVersion),
    )
  }
  // Wraps the unqualified provider, keeping its numbers but replacing agentVersion in both version
  // and minimalVersion; the copies are made once, when this single is first created.
  single<AgentNetworkApiInfoProvider>(withStrictAgentVersion) {
    val agentVersion = get<String>(agentVersionName)
    val versionProvider = get<AgentNetworkApiInfoProvider>()

    object : AgentNetworkApiInfoProvider {
      override val version: AgentNetworkApiInfoProvider.VersionNumber =
        versionProvider.version.copy(agentVersion = agentVersion)

      override val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber =
        versionProvider.minimalVersion.copy(agentVersion = agentVersion)
    }
  }
}

internal val rpcServerModule = module {
  includes(serializersModule, rpcCoreModule)

  single<RemoteToolboxServer> {
    RemoteToolboxServerImpl(
      krpcFactories = getAll<ToolboxRPCFactory<*>>(),
      handshakeProcedure = get(),
      exitTrigger = get(),
      outerScope = get(),
      selfSettings = get<SettingsManager>().settings,
      clock = get(),
      backgroundTaskScheduler = get(),
    )
  }
}

val rpcClientModule = module {
  includes(serializersModule, rpcCoreModule)

  factory<RemoteToolboxClient> { parameters ->
    val logMetrics = getOrNull<SettingsManager>()?.settings?.value?.internal?.logTransportMetrics ?: false
    // logMetrics becomes false when no SettingsManager is registered or any step in the settings
    // chain is null.
    RemoteToolboxClientImpl(
      process = parameters.get(),
      supportsRedeploy = parameters.get(),
      handshakeProcedure = get(),
      exitTrigger = get(),
      logMetrics = logMetrics,
      selfSettings = get<SettingsManager>().settings,
      dialogManager = get(),
      clock = get(),
      backgroundTaskScheduler = get(),

      environmentConnectionScope = parameters.get(),
    )
  }

  // Each create call resolves the client factory definition above anew, so every call returns a
  // separate client instance.
  single<RemoteToolboxClientFactory> {
    object : RemoteToolboxClientFactory {
      override fun create(
        process: RemoteToolboxProcess,
        supportsRedeploy: Boolean,
        environmentConnectionScope: CoroutineScope,
      ): RemoteToolboxClient = get {
        parametersOf(process, environmentConnectionScope, supportsRedeploy)
      }
    }
  }
}
