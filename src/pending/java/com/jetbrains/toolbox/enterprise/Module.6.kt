package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.air.EnterpriseAirInfoFileEditor
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProviderImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin factory functions that build the enterprise services and plugin helpers
// from the dependency scope.
private fun provideChannelExtensionModifier(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseChannelExtensionModifier =
    FrontendEnterpriseChannelExtensionImplModifier()

private fun provideAppTypeProvider(scope: Scope, params: ParametersHolder): EnterpriseAppTypeProvider =
    EnterpriseAppTypeProviderImpl(
        scope.get(clazz = AvailableToolsFacade::class),
    )

/**
 * Arguments are positional; the two reconfigurators share one type and differ only by qualifier,
 * so swapping those lines would still compile and silently pass each in the other's slot.
 */
private fun provideSettingsRefresher(scope: Scope, params: ParametersHolder) =
    EnterpriseSettingsRefresher(
        scope.get(clazz = AccountManager::class),
        scope.get(clazz = ToolManager::class),
        scope.get(clazz = EnterpriseConfigManager::class),
        scope.get(clazz = EnterpriseMachineConfigRefresher::class),
        scope.get(clazz = EnterpriseToolOptionsProvider::class),
        scope.get(clazz = EnterpriseToolboxSupportedVersionProvider::class),
        scope.get(clazz = EnterpriseToolboxVersionController::class),
        scope.get(clazz = EnterpriseToolboxSettingsManager::class),
        scope.get(clazz = EnterpriseLicenseLimitStatusManager::class),
        scope.get(clazz = EnterpriseServiceCache::class),
        scope.get(EnterpriseToolInstaller::class),
        scope.get(clazz = EnterpriseIdeModesProvider::class),
        scope.get(clazz = EnterpriseAppTypeProvider::class),
        scope.get(clazz = EnterpriseToolsReconfigurator::class, qualifier = general),
        scope.get(clazz = EnterpriseToolsReconfigurator::class, qualifier = frontend),
        scope.get(clazz = SettingsManager::class),
        scope.get(clazz = CoroutineScope::class),
        scope.get(clazz = StatisticsManager::class)
    )

/**
 * Resolves the refresher already bound in this scope instead of constructing another, so it shares
 * that binding's lifetime and dependencies.
 */
private fun provideApplicationsSettingsRefresher(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseSettingsRefresher = scope.get<EnterpriseSettingsRefresher>()

private fun provideForcedSettingsChecker(
    scope: Scope,
    params: ParametersHolder,
) = EnterpriseToolboxForcedSettingsChecker(
    scope.get(clazz = SettingsManager::class),
    scope.get(clazz = EnterpriseToolboxSettingsProvider::class),
)

/**
 * Uses the general-qualified path resolver; requesting it without a qualifier would not match the
 * qualified binding.
 */
private fun providePluginSubscriptionsImporter(scope: Scope, params: ParametersHolder) =
    EnterprisePluginSubscriptionsImporter(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = EnterprisePluginSubscriptionsPathResolver::class, qualifier = general),
        scope.get(clazz = EnterpriseConfigManager::class),
    )

/**
 * Takes nothing from the scope, so each call through this factory yields a new, empty manager.
 */
private fun provideLicenseLimitStatusManager(
    scope: Scope,
    params: ParametersHolder,
) = EnterpriseLicenseLimitStatusManager()

private fun provideServerReachabilityChecker(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseServerReachabilityChecker =
    EnterpriseServerReachabilityCheckerImpl(
        scope.get(clazz = DownloadManager::class),
    )

private fun provideBlockingLoginChecker(scope: Scope, params: ParametersHolder): EnterpriseBlockingLoginChecker =
    EnterpriseBlockingLoginCheckerImpl(
        scope.get(clazz = DownloadManager::class),
    )

/**
 * Path is looked up by the "airInfo" qualifier, so this editor gets the one path registered under
 * that name rather than some other Path binding.
 */
private fun provideAirInfoFileEditor(scope: Scope, params: ParametersHolder): EnterpriseAirInfoFileEditor =
    EnterpriseAirInfoFileEditor(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = Path::class, qualifier = named("airInfo")),
    )

/**
 * The return type is the IntelliJ verifier interface, so anything that resolves that interface
 * through this factory gets the enterprise verifier.
 */
private fun providePluginVerifier(scope: Scope, params: ParametersHolder): IntelliJPluginVerifier =
    EnterprisePluginVerifier(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = FeedProvider::class),
        scope.get(clazz = EnterpriseConfigManager::class),
    )

private fun providePluginETagFetcher(scope: Scope, params: ParametersHolder): EnterprisePluginETagFetcher =
    EnterprisePluginETagFetcher(scope.get(clazz = DownloadManager::class))

/**
 * These qualifier names must match the ones used where the qualified reconfigurators and path
 * resolver are registered, or resolution fails at runtime.
 */
private val general = named("general")

private val frontend = named("frontend")
