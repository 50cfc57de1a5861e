/*
 * Wires the enterprise feature into a Koin container by declaring how each enterprise service is
 * built and which dependencies it pulls from the container. The public enterpriseModule is the
 * entry point. It includes a serializers module, a module of factories that build a new object on
 * every request, and a createdAtStart module of singles that Koin builds as soon as the container
 * starts. It then adds a trusted-certificates updater that takes its local manager as a call
 * parameter. Bindings that share a type, such as Path, are told apart by the general qualifier,
 * and the eager singles freely request the lazy factories, which resolve because both modules end
 * up in the same container.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Selects the general variant of a type bound under several names, e.g. get<Path>(general) returns
 * the Path registered under "general".
 */
val general: StringQualifier = named("general")
val frontend: StringQualifier = named("frontend")

private val enterpriseSerializersModule = module {
  registerEnterpriseSerializersModule(this)
}

/**
 * Builds a fresh Module on each call and hands the given qualifier, together with that module, to
 * registerEnterpriseModule.
 */
private fun enterpriseModule(qualifier: Qualifier) = module {
  registerEnterpriseModule(qualifier, this)
}

/**
 * With createdAtStart = false, nothing here is built at startup; the definitions are factories,
 * which build a new object on every get anyway.
 */
private val lazyEnterpriseModule = module(createdAtStart = false) {
  registerLazyEnterpriseModule(this)
}

/**
 * With createdAtStart = true, Koin builds every single in this module when the container starts,
 * so a missing dependency shows up at startup rather than at first use.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {
  registerEagerEnterpriseModule(this)
}

/**
 * Public module to load; its body pulls in the three modules above and the parameterized updater
 * definition.
 */
val enterpriseModule = module {
  registerEnterpriseModuleDefaults(this)
}

private fun registerLazyEnterpriseModule(module: Module) = with(module) {
  factory<EnterpriseCommandLine> {
    EnterpriseCommandLine()
  }

  factory<EnterpriseRefreshL2Steps> {
    EnterpriseRefreshL2Steps(notificationsManager = get<EnterpriseNotificationManager>())
  }

  factory<EnterpriseSettingsManager> {
    // The single object from getCreateFileObject is passed for both the settings file and the
    // token file, so both are created by the same function under the general qualifier.
    val createFileObject = getCreateFileObject(qualifier = general)
    EnterpriseSettingsManager(
      fileSystem = get<FileSystem>(),
      lockProvider = get<LockProvider>(),
      settingsDir = get<Path>(general),
      createSettingsFile = createFileObject,
      createTokenFile = createFileObject,
    )
  }

  // Resolves LocalTrustedCertificatesManager from the container, unlike the single for the same
  // type in registerEnterpriseModuleDefaults, which takes the manager as a get parameter.
  factory<EnterpriseTrustedCertificatesUpdater> {
    EnterpriseTrustedCertificatesUpdater(
      localFileSystem = get<FileSystem>(),
      enterpriseNotificationManager = get<EnterpriseNotificationManager>(),
      localTrustedCertificatesManager = get<LocalTrustedCertificatesManager>(),
    )
  }

  factory<EnterpriseLocalNodesModifier> {
    EnterpriseLocalNodesModifier(enterpriseConfigManager = get<EnterpriseConfigManager>())
  }

  // Each requester gets its own state object; EnterpriseStateContributor, a single, keeps the one
  // it receives when it is created.
  factory<EnterpriseWebUpdateState> {
    EnterpriseWebUpdateState(tbExtensionManager = get<ToolboxExtensionManager>())
  }

  factory<EnterpriseAllowanceState> {
    EnterpriseAllowanceState(
      fetchingStateModifier = get<FetchingStateModifier>(),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      mainUiModifier = get<MainUiModifier>(),
    )
  }

}

private fun registerEagerEnterpriseModule(module: Module) = with(module) {
  // Aliases WithUriHandler to the EnterpriseController single, so both types resolve to one
  // instance.
  module.single<WithUriHandler> { get<EnterpriseController>() }
  module.single<EnterpriseController> {
    // featureAvailability is found by the constructor parameter's type under the general
    // qualifier; refreshL2Steps and commandLine come from factories, so the controller holds its
    // own instances.
    EnterpriseController(
      fileSystem = get<JetBrainsFileSystem>(),
      featureAvailability = get(general),
      uiState = get<ConfigurationState>(),
      mainUiModifier = get<MainUiModifier>(),
      refreshL2Steps = get<EnterpriseRefreshL2Steps>(),
      refreshL1Steps = get<EnterpriseRefreshL1Steps>(),
      enterpriseSettingsManager = get<EnterpriseSettingsManager>(),
      configManager = get<EnterpriseConfigManager>(),
      trustedCertificatesManager = get<EnterpriseTrustedCertificatesManager>(),
      commandLine = get<EnterpriseCommandLine>(),
      notificationsManager = get<EnterpriseNotificationManager>(),
      enterpriseConnectionManager = get<EnterpriseConnectionManager>(),
      overwatchDirsResolver = get<OverwatchDirsResolver>(),
      overwatchController = get<OverwatchController>(),
      overwatchInteropUi = get<OverwatchInteropUi>()
    )
  }

  module.single<EnterpriseRefreshL1Steps> {
    EnterpriseRefreshL1Steps(
      fetchingStateModifier = get<FetchingStateModifier>(),
      uiState = get<ConfigurationState>(),
      refreshL2Steps = get<EnterpriseRefreshL2Steps>(),
    )
  }

  module.single<EnterpriseTrustedCertificatesManager> {
    // Passing a lambda defers resolution: each call resolves EnterpriseTrustedCertificatesUpdater
    // at that moment and sends the given manager through parametersOf to the definition that
    // destructures it.
    EnterpriseTrustedCertificatesManager(
      cacheDataDir = get<Path>(general),
      trustedCertificatesUpdater = { localTrustedCertificatesManager: LocalTrustedCertificatesManager ->
        get<EnterpriseTrustedCertificatesUpdater> { parametersOf(localTrustedCertificatesManager) }
      }
    )
  }

  module.single<EnterpriseConnectionManager> {
    // Shares the EnterpriseTrustedCertificatesManager single and the general cache directory with
    // the other singles here.
    EnterpriseConnectionManager(
      httpClientProvider = get<HttpClientProvider>(),
      fileSystem = get<FileSystem>(),
      trustedCertificatesManager = get<EnterpriseTrustedCertificatesManager>(),
      notificationsManager = get<EnterpriseNotificationManager>(),
      cacheDataDir = get<Path>(general),
      controller = get<EnterpriseController>(),
    )
  }

  module.single<EnterpriseChannelExtensionModifier> {
    EnterpriseChannelExtensionModifier(
      enterpriseTrustedCertificatesManager = get<EnterpriseTrustedCertificatesManager>(),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      enterpriseController = get<EnterpriseController>()
    )
  }

  // getOrNull yields null when no binding exists, so the channel modifier and frontend activity
  // manager are optional here, while the other four dependencies must be bound.
  module.single<EnterpriseVmOptionsManager> {
    EnterpriseVmOptionsManager(
      vmOptionsUtil = get<VmOptionsUtil>(),
      vmOptionsPredefinedProvider = get<EnterprisePredefinedVmOptionsProvider>(),
      vmOptionsPreprocessor = get<EnterpriseVmOptionsPreprocessor>(),
      channelExtensionModifier = getOrNull<EnterpriseChannelExtensionModifier>(),
      vmOptionsManager = get<VmOptionsManager>(),
      frontendClientActivityManager = getOrNull<FrontendClientActivityManager>(),
    )
  }

  // Calls getCreateFileObject on its own, with the same general qualifier used for
  // EnterpriseSettingsManager.
  module.single<EnterpriseConfigManager> {
    EnterpriseConfigManager(
      fileSystem = get<FileSystem>(),
      overwatchProxy = get<OverwatchProxy>(),
      commandLine = get<EnterpriseCommandLine>(),
      enterpriseConfigRetriever = get<EnterpriseConfigRetriever>(),
      enterpriseSignatureVerificationManager = get<EnterpriseSignatureVerificationManager>(),
      cacheDataDir = get<Path>(general),
      createSettingsFile = getCreateFileObject(qualifier = general),
    )
  }

  // As a single, one verifier wraps the container's LocalTrustedCertificatesManager for every
  // caller.
  module.single<EnterpriseSignatureVerificationManager> {
    EnterpriseSignatureVerificationManager(
      localTrustedCertificatesManager = get<LocalTrustedCertificatesManager>()
    )
  }

  // Takes the channel modifier bound under the general qualifier.
  module.single<EnterpriseRequiredPluginsManager> {
    EnterpriseRequiredPluginsManager(
      applicationInfoService = get<ApplicationInfoService>(),
      overwatch = get<Overwatch>(),
      channelExtensionModifier = get<EnterpriseChannelExtensionModifier>(general),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
    )
  }

  module.single<EnterpriseExtensionExtension> {
    EnterpriseExtensionExtension(controller = get<EnterpriseController>())
  }

  // Combines the local-nodes modifier, which is a factory and therefore a fresh instance, with the
  // shared controller.
  module.single<EnterpriseConfigurationContributor> {
    EnterpriseConfigurationContributor(
      enterpriseLocalNodesModifier = get<EnterpriseLocalNodesModifier>(),
      enterpriseController = get<EnterpriseController>(),
      fileSystem = get<FileSystem>(),
    )
  }

  // Collects the connection, config and controller singles plus the two state factories, each
  // resolved once when this single is built.
  module.single<EnterpriseStateContributor> {
    EnterpriseStateContributor(
      enterpriseConnectionManager = get<EnterpriseConnectionManager>(),
      enterpriseController = get<EnterpriseController>(),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      modifier = get<EnterpriseChannelExtensionModifier>(general),
      enterpriseAllowanceState = get<EnterpriseAllowanceState>(),
      enterpriseWebUpdateState = get<EnterpriseWebUpdateState>(),
    )
  }
}

/**
 * The included modules register their definitions into this module, after which the parameterized
 * updater is added.
 */
private fun registerEnterpriseModuleDefaults(module: Module) {
  module.includes(enterpriseSerializersModule)
  module.includes(lazyEnterpriseModule)
  module.includes(eagerEnterpriseModule)

  // Reads the manager from the parameters supplied at get time, as the lambda in
  // EnterpriseTrustedCertificatesManager provides. Because this is a single, the updater is built
  // once, so only the manager passed on the first resolution is used.
  module.single<EnterpriseTrustedCertificatesUpdater> { (localTrustedCertificatesManager: LocalTrustedCertificatesManager) ->
    EnterpriseTrustedCertificatesUpdater(
      localFileSystem = get<FileSystem>(),
      enterpriseNotificationManager = get<EnterpriseNotificationManager>(),
      localTrustedCertificatesManager = localTrustedCertificatesManager,
    )
  }
}
