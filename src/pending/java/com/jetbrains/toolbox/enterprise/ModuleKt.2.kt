package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin definitions for the enterprise module. The captured qualifier selects the frontend or
// default variant of the qualified dependencies.

@JvmName(name = "createVmOptionsManager")
private fun Scope.createVmOptionsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseVmOptionsManager {
    // Arguments fetched with get(qualifier) must be registered under the same qualifier as this
    // definition, or Koin fails to resolve them. A null qualifier resolves the unqualified
    // definitions. Plain get() arguments are shared by every variant.
    return EnterpriseVmOptionsManager(
        toolVmOptionsManager = get(),
        enterprisePredefinedVmOptionsProvider = get(),
        vmOptionsUtil = get(qualifier),
        channelExtensionModifier = get(qualifier),
    )
}

@JvmName(name = "createPluginsBatchLoader")
private fun Scope.createPluginsBatchLoader(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginsBatchLoader {
    // The downloader list always holds exactly one entry, the one named "enterprise", whatever
    // qualifier this variant was built with.
    return EnterprisePluginsBatchLoader(
        availableToolsFacade = get(),
        enterpriseConfigManager = get(),
        enterprisePluginETagProvider = get(qualifier),
        enterprisePluginDownloadUrlResolver = get(),
        pluginsDownloaders = listOf(get<ToolPluginDownloader>(named("enterprise"))),
        enterprisePluginETagFetcher = get(),
        applicationInfoService = get(),
    )
}

@JvmName(name = "createPluginSubscriptionsPathResolver")
private fun Scope.createPluginSubscriptionsPathResolver(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginSubscriptionsPathResolver {
    return EnterprisePluginSubscriptionsPathResolver(
        intellijDirectoriesPathResolver = get(qualifier),
    )
}

/**
 * The subscriptions path resolver comes from the same qualifier, so the detector reads channel
 * files from that variant's IntelliJ directories.
 */
@JvmName(name = "createPluginChannelDetector")
private fun Scope.createPluginChannelDetector(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginChannelDetector {
    return EnterprisePluginChannelDetectorImpl(
        fileSystem = get(),
        enterprisePluginSubscriptionsPathResolver = get(qualifier),
    )
}

@JvmName(name = "createDisabledPluginsManager")
private fun Scope.createDisabledPluginsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseDisabledPluginsManager {
    return EnterpriseDisabledPluginsManager(
        disabledPluginsManagers = listOf(
            if (qualifier == frontend) {
                // Only the frontend qualifier selects a qualified manager. Any other qualifier,
                // including null, falls back to the unqualified definition rather than being
                // passed through to get.
                get<ToolDisabledPluginsManager>(frontend)
            } else {
                get<ToolDisabledPluginsManager>()
            },
        )
    )
}

@JvmName(name = "createRequiredPluginsManager")
private fun Scope.createRequiredPluginsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseRequiredPluginsManager {
    // The batch loader, installer, channel detector and path resolver all come from the same
    // variant, so one manager never mixes frontend and default plugin locations.
    return EnterpriseRequiredPluginsManager(
        fileSystem = get(),
        intellijDirectoriesPathResolver = get(qualifier),
        pluginVersionDetector = get(),
        enterprisePluginsBatchLoader = get(qualifier),
        enterprisePluginInstaller = get(qualifier),
        enterprisePluginChannelDetector = get(qualifier),
        channelExtensionModifier = get(qualifier),
    )
}

@JvmName(name = "createIntelliJToolRestartNotifier")
private fun Scope.createIntelliJToolRestartNotifier(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolRestartNotifier {
    return EnterpriseIntelliJToolRestartNotifier(
        intelliJLocalAddressInfoProvider = get(qualifier),
        httpUtilsConnector = get(),
        toolRunningStatusChecker = get(),
        enterpriseNotificationPayloadComposer = get(),
        enterpriseStationCommsClientProvider = get(qualifier),
    )
}

/**
 * The notifier is taken from this restarter's variant, so notifications use that variant's local
 * address and comms client.
 */
@JvmName(name = "createIntelliJToolRestarter")
private fun Scope.createIntelliJToolRestarter(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolRestarter {
    return EnterpriseIntelliJToolRestarter(
        enterpriseIntelliJToolRestartNotifier = get(qualifier),
        processRunner = get(),
        processLauncher = get(),
    )
}

@JvmName(name = "createIntelliJToolLoadedPluginsClient")
private fun Scope.createIntelliJToolLoadedPluginsClient(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolLoadedPluginsClient {
    return EnterpriseIntelliJToolLoadedPluginsClient(
        intelliJLocalAddressInfoProvider = get(qualifier),
        httpUtilsConnector = get(),
        toolRunningStatusChecker = get(),
    )
}
