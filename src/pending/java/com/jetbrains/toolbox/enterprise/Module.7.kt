package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.comms.CustomHeadersStationCommsHandler
import com.jetbrains.toolbox.enterprise.comms.CustomHeadersUpdateNotifier
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.comms.EnterpriseUninstalledPluginHandler
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusFileDownloaderMetricsReporter
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.UserProvidedCustomHeaderContributor
import kotlinx.coroutines.CoroutineScope
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Selects the EnterpriseStationCommsClientProvider bound under "general" when more than one is
 * registered.
 */
private val general: StringQualifier = named("general")

// Definitions of the lazy enterprise module: services, handlers and the
// file locations under the enterprise directory.

private fun createHttpUtilsConnector(scope: Scope, params: ParametersHolder): HttpUtilsConnector =
    HttpUtilsConnector(scope.get<IntellijNotificationsHttpClientProvider>())

private fun createCacheManagerFactory(scope: Scope, params: ParametersHolder): EnterpriseCacheManagerFactory =
    EnterpriseCacheManagerFactoryImpl(scope.get<CacheManagerFactory>())

/**
 * The metrics run in the container's CoroutineScope, so they share its lifetime.
 */
private fun createIdesMetrics(scope: Scope, params: ParametersHolder) =
    IDESMetricsImpl(scope.get<EnterpriseConfigManager>(), scope.get<BasicDownloadManager>(), scope.get<CoroutineScope>())

private fun createFileDownloaderMetricsReporter(scope: Scope, params: ParametersHolder) =
    EnterpriseFusFileDownloaderMetricsReporter()

/**
 * The factory receives the whole scope, so its dependencies are resolved when it builds a
 * terminator, not here.
 */
private fun createToolTerminatorFactory(scope: Scope, params: ParametersHolder): EnterpriseToolTerminatorFactory =
    EnterpriseToolTerminatorFactoryImpl(scope)

/**
 * The contributor is looked up by its type qualifier and cast to
 * UserProvidedCustomHeaderContributor; if another implementation is bound under that qualifier,
 * the cast throws ClassCastException. The unqualified gets are resolved from the constructor's
 * parameter types.
 */
private fun createCustomHeadersUpdateNotifier(scope: Scope, params: ParametersHolder) = CustomHeadersUpdateNotifier(
    scope.get<EnterpriseStationCommsClientProvider>(general),
    scope.get(),
    scope.get<CustomHeaderContributor>(TypeQualifier(UserProvidedCustomHeaderContributor::class)) as UserProvidedCustomHeaderContributor,
    scope.get()
)

/**
 * Every enterprise file path below resolves against this directory through the qualifier
 * "enterpriseDirectory", so that name must stay bound to this path.
 */
private fun createEnterpriseDirectory(scope: Scope, params: ParametersHolder): Path =
    scope.get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")

/**
 * With toolboxDataLocation at /data, this gives /data/enterprise/auto-installed-tools.json.
 */
private fun createAutoInstalledToolsFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")

private fun createFeedFilterFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json")

private fun createToolboxSettingsFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")

private fun createInfoFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("info.json")

private fun createServicesFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("services.json")

private fun createCustomHeadersStationCommsHandler(scope: Scope, params: ParametersHolder) =
    CustomHeadersStationCommsHandler(scope.get(), scope.get())

private fun createEnterpriseAuthServiceHandler(scope: Scope, params: ParametersHolder): EnterpriseAuthServiceHandler =
    EnterpriseAuthServiceHandler(scope.get(), scope.get())

private fun createEnterpriseUninstalledPluginHandler(scope: Scope, params: ParametersHolder): EnterpriseUninstalledPluginHandler =
    EnterpriseUninstalledPluginHandler(scope.get(), scope.get())
