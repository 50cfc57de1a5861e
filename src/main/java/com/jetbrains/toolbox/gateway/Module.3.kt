package com.jetbrains.toolbox.gateway

import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.RemoteDevConnectionProtocolHandler
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

/**
 * Each factory has the `Scope.(ParametersHolder) -> T` shape of a Koin definition lambda so it can
 * be passed as a function reference. The holder is unused because every dependency comes from
 * `get()`.
 */
private fun Scope.remoteProxyPasswordConfigurationProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteProxyPasswordConfigurationProvider(
  keychain = get()
)

private fun Scope.remoteEventHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteEventHandler(
  notificationManager = get(),
  snackbarManager = get(),
  urlHandler = get()
)

private fun Scope.toolToConnectionAssociationManager(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = ToolToConnectionAssociationManager()

/**
 * The declared interface return type makes a definition built from this reference keyed by
 * `DevEnvironmentActionProvider`, not by the implementation class.
 */
private fun Scope.devEnvironmentActionProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): DevEnvironmentActionProvider = DefaultDevEnvironmentActionProvider(
  remoteLogCollector = get(),
  uiState = get(),
)

private fun Scope.clientConnectionHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): ClientConnectionHandler {
  return ClientConnectionHandler(
    envManager = get(),
    connectionTracker = get(),
    toolboxSshPromptHandlerFactory = get(),
    windowManager = get(),
    uiGlobalState = get(),
    i18n = get(),
    visibilityManager = get(),
    globalScope = get()
  )
}

private fun Scope.intellijSshConfigImporter(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IntellijSshConfigImporter(
  fs = get()
)

private fun Scope.intellijSshConfigManager(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IntellijSshConfigManager(
  toolManager = get(),
  importer = get(),
  intellijDirectoriesPathResolver = get()
)

private fun Scope.jbrDistributionProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = JbrDistributionProvider()

/**
 * The supplier captures this scope and the `remote` qualifier and looks the project manager up on
 * every call, passing the argument as the definition parameter. Nothing is resolved when the
 * handler is built, so each call's result depends on how the `remote` definition is registered.
 */
private fun Scope.ideConnectionRequestHandler(remote: StringQualifier, @Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IdeConnectionRequestHandler(
  hintParser = get(),
  devEnvironmentManager = get(),
  // Resolves the remote project manager for the given environment id
  projectManagerForEnvironment = {
    get(remote) { parametersOf(it) }
  },
  customLaunchService = get(),
  coroutineScope = get(),
)

/**
 * Typed as the interface for the same reason, so lookups of `ToolHintParser` resolve here.
 */
private fun Scope.toolHintParser(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): ToolHintParser = ToolHintParserImpl()

private fun Scope.remoteDevConnectionProtocolHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteDevConnectionProtocolHandler(
  environmentManager = get(),
  pluginManager = get(),
  snackbarManager = get(),
  windowManager = get(),
  i18n = get(),
  uiGlobalState = get()
)

private fun Scope.toolboxSshPromptHandlerFactory(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = ToolboxSshPromptHandlerFactory(
  devEnvironmentManager = get(),
  dialogManager = get(),
  sshPasswordStore = get()
)

private fun Scope.pluginApiConnectionInfoPreprocessor(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = PluginApiConnectionInfoPreprocessor(
  fs = get()
)

/** The gateway's connection services: client connections, SSH prompts and config import, links, remote events. */
internal val gatewayConnectionModule = org.koin.dsl.module {
    single<com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider>(org.koin.core.qualifier.named("proxyPassword")) { remoteProxyPasswordConfigurationProvider(it) }
    single { remoteEventHandler(it) }
    single { toolToConnectionAssociationManager(it) }
    single { devEnvironmentActionProvider(it) }
    single { clientConnectionHandler(it) }
    single<com.intellij.station.comms.common.api.StationServiceRequestHandler>(org.koin.core.qualifier.named("clientRemoteConnection")) { get<ClientConnectionHandler>() }
    single { intellijSshConfigImporter(it) }
    single { intellijSshConfigManager(it) }
    single { jbrDistributionProvider(it) }
    single { ideConnectionRequestHandler(org.koin.core.qualifier.named("remote"), it) }
    single { toolHintParser(it) }
    single<com.jetbrains.toolbox.protocolhandler.ProtocolHandler>(org.koin.core.qualifier.named("remoteDevConnection")) { remoteDevConnectionProtocolHandler(it) }
    single { toolboxSshPromptHandlerFactory(it) }
    single { pluginApiConnectionInfoPreprocessor(it) }
}
