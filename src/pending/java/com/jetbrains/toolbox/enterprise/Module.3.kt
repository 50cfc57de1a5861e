package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier that picks which restarter binding the plugin protocol handler gets. A bare get()
 * would need a single unqualified restarter binding.
 */
private val general = named("general")

val lazyEnterpriseModule = module {
  single<EnterpriseMachineConfigDownloader> {
    EnterpriseMachineConfigDownloader(downloadManager = get())
  }

  single<EnterpriseMachineConfigRefresher> {
    EnterpriseMachineConfigRefresher(
      configManager = get(),
      downloaderService = get(),
      storage = get(),
    )
  }

  single {
    EnterpriseIdeModesProvider(
      settingsManager = get(),
    )
  }

  // Admin and user directories share one type, so each is resolved by its TbeConfigType qualifier.
  // Swapping the qualifiers swaps the two locations.
  single<EnterpriseMachineConfigStorage> {
    EnterpriseMachineConfigStorage(
      adminConfigPath = get(TbeConfigType.ADMIN),
      userConfigPath = get(TbeConfigType.USER),
      fileSystem = get(),
    )
  }

  // Registered as a single instance, so the refresher, the invitation manager and the protocol
  // handlers all share one config manager.
  single<EnterpriseConfigManager> {
    EnterpriseConfigManagerImpl(
      enterpriseMachineConfigStorage = get(),
      coroutineScope = get(),
    )
  }

  single<EnterpriseInvitationManager> {
    EnterpriseInvitationManagerImpl(
      configManager = get(),
      downloaderService = get(),
      notifications = get(),
      untrustedCertificateHandler = get(),
      uiGlobalState = get(),
      windowManager = get(),
      snackbarManager = get(),
      i18n = get(),
    )
  }

  // The invitation manager singleton also handles its own protocol requests
  protocolHandler {
    get<EnterpriseInvitationManager>()
  }

  protocolHandler {
    EnterpriseInstallPluginProtocolHandler(
      toolManager = get(),
      availableToolsFacade = get(),
      accountProvider = get(),
      configManager = get(),
      pluginInstallationManager = get(),
      downloadUrlResolver = get(),
      intellijToolRestarter = get(general),
      processLauncher = get(),
      applicationInfoService = get(),
    )
  }

  protocolHandler {
    EnterpriseReauthenticationProtocolHandler(
      accountManager = get(),
      configManager = get(),
      urlHandler = get(),
    )
  }
}
