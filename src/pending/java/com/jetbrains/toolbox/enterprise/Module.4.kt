package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The etag provider and manifest installer for plugin installation are looked up under this
 * qualifier, so they must be registered with it.
 */
private val general: StringQualifier = named("general")

private fun Scope.createEnterpriseIntelliJAuthManager(it: ParametersHolder): EnterpriseIntelliJAuthManager {
  // connectionInfoProvider is resolved by the EnterpriseConfigManager type, so the config manager
  // binding also supplies connection info. getAll() collects every registered header contributor,
  // including the one built below.
  return EnterpriseIntelliJAuthManagerImpl(
      accountManager = get(),
      configManager = get(),
      downloadManager = get(),
      settingsManager = get(),
      connectionInfoProvider = get<EnterpriseConfigManager>(),
      httpClientProvider = get(),
      customHeaderContributors = getAll(),
      clock = get()
    )
}

private fun Scope.createEnterpriseCustomHeaderContributor(it: ParametersHolder): EnterpriseCustomHeaderContributor {
  return EnterpriseCustomHeaderContributor(
      configManager = get()
    )
}

private fun Scope.createEnterprisePredefinedVmOptionsProvider(it: ParametersHolder): EnterprisePredefinedVmOptionsProvider {
  return EnterprisePredefinedVmOptionsProvider(
      provider = get(),
      appTypeProvider = get()
    )
}

private fun Scope.createEnterprisePluginInstallationManager(it: ParametersHolder): EnterprisePluginInstallationManager {
  // pluginDownloaders takes every registered downloader; none registered gives an empty list.
  return EnterprisePluginInstallationManagerImpl(
      fileSystem = get(),
      configManager = get(),
      etagProvider = get(general),
      pluginDownloaders = getAll(),
      manifestInstaller = get(general),
      applicationInfo = get()
    )
}

private fun Scope.createEnterpriseNotificationManager(it: ParametersHolder): EnterpriseNotificationManager {
  return EnterpriseNotificationManager(
      clock = get()
    )
}

private fun Scope.createEnterpriseToolOptionsProvider(it: ParametersHolder): EnterpriseToolOptionsProvider {
  // httpClient is pinned to the DownloadManager binding by its explicit type argument.
  return EnterpriseToolOptionsProviderImpl(
      httpClient = get<DownloadManager>(),
      configManager = get(),
      accountProvider = get(),
      availableToolsFacade = get(),
      cachedEnterpriseServices = get()
    )
}

private fun Scope.createEnterpriseFeedFilterProvider(it: ParametersHolder): EnterpriseFeedFilterProvider {
  // httpClient is pinned to the DownloadManager binding, and cache comes from the
  // EnterpriseFeedFilterProviderCache definition below.
  return EnterpriseFeedFilterProvider(
      httpClient = get<DownloadManager>(),
      configManager = get(),
      accountProvider = get(),
      cache = get()
    )
}

private fun Scope.createEnterpriseFeedFilterProviderCache(it: ParametersHolder): EnterpriseFeedFilterProviderCache {
  // The cache file sits at the path bound under "feedFilterCache". cachedValue is an empty filter:
  // no hide or show rules and no promoted tools.
  return EnterpriseFeedFilterProviderCache(cacheManager = get<EnterpriseCacheManagerFactory>().create(
        manager = get<Path>(named("feedFilterCache")),
        serializer = FeedFilter.serializer(), cachedValue = FeedFilter(defaultHideFilter = ToolFilter(
          filter = emptyMap()
        )
        , defaultShowFilter = ToolFilter(
          filter = emptyMap()
        )
        , promotedToolFilters = emptyList()
        , true
        )
        )
      )
}

private fun Scope.createEnterprisePluginDownloadUrlResolver(it: ParametersHolder): EnterprisePluginDownloadUrlResolver {
  return EnterprisePluginDownloadUrlResolver()
}

private fun Scope.createEnterpriseRestartNotificationPayloadComposer(it: ParametersHolder): EnterpriseRestartNotificationPayloadComposer {
  return EnterpriseRestartNotificationPayloadComposer(
      i18n = get()
    )
}

/**
 * Intervals are read through the EnterpriseToolboxSettingsProvider binding, named by its explicit
 * type argument.
 */
private fun Scope.createEnterpriseSettingsControlIntervalsProvider(it: ParametersHolder): EnterpriseSettingsControlIntervalsProvider {
  return EnterpriseSettingsControlIntervalsProvider(
      controlIntervalsProvider = get<EnterpriseToolboxSettingsProvider>()
    )
}

private fun Scope.createEnterpriseServiceCache(it: ParametersHolder): EnterpriseServiceCache {
  // The services cache lives at the path bound under "enterpriseServices". It serializes the whole
  // list as one value, with an empty list as its cachedValue.
  return EnterpriseServiceCache(cacheManager = get<EnterpriseCacheManagerFactory>().create(
        manager = get<Path>(named("enterpriseServices")),
        serializer = (ListSerializer(ServiceV2.serializer())), cachedValue = emptyList()
        )
      )
}
