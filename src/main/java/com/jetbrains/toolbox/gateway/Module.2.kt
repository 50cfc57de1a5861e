package com.jetbrains.toolbox.gateway

import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OfflineModeManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.GoogleAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.logs.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LocalToolStateManager
import okio.FileSystem
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

private fun createRemoteToolStateAggregator(
    scope: Scope,
    it: ParametersHolder
): RemoteToolStateAggregator = RemoteToolStateAggregator(
    scope.get(),
    scope.get<LocalToolStateManager>(),
    scope.get()
)

private fun createCachedRemoteProjectSource(
    scope: Scope,
    it: ParametersHolder
): CachedRemoteProjectSource {
    val manager = scope.get<DevEnvironmentManager>()
    return CachedRemoteProjectSource(manager, scope.get())
}

private fun findCachedRemoteProjectSource(
    scope: Scope,
    it: ParametersHolder
): CachedRemoteProjectSource {
    // This delegates to the scope's own CachedRemoteProjectSource binding instead of constructing
    // one, so both lookups yield what that binding provides.
    return scope.get<CachedRemoteProjectSource>()
}

private fun createFilteredProjectManager(scope: Scope, it: ParametersHolder): ProjectManager {
    // A missing DevEnvironmentId fails with Koin's DefinitionParameterException instead of a
    // null-pointer error. The id is converted first, so it can be compared with
    // RemoteProject.environmentId below.
    val environmentId: String =
        it.getOrNull<DevEnvironmentId>()?.toProjectEnvironmentId()
            ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")

    // Only remote projects that belong to the requested environment
    return scope.get<ProjectManager>().filteredBy {
        it is RemoteProject && it.environmentId == environmentId
    }
}

private fun createProjectLogCollector(
    scope: Scope,
    it: ParametersHolder
): ProjectLogCollector {
    // The log collector is tied to one environment. Resolving it without a DevEnvironmentId
    // parameter fails here, as it does in createFilteredProjectManager.
    val devEnvironmentId: DevEnvironmentId =
        it.getOrNull<DevEnvironmentId>()
            ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")
    return RemoteProjectLogCollector(
        devEnvironmentId,
        scope.get(),
        scope.get(),
        scope.get()
    )
}

private fun createRemoteDevLogArchiveCollector(
    scope: Scope,
    it: ParametersHolder
): RemoteDevLogArchiveCollector {
    return RemoteDevLogArchiveCollectorImpl(
        scope.get<FileSystem>(),
        scope.get(),
        scope.get(named("remoteLogCollector")),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}

private fun createAgentDistributionProvider(
    scope: Scope,
    params: ParametersHolder
): AgentDistributionProvider =
    if (Build.isSNAPSHOT()) {
        LocalSnapshotToolboxAgentDistributionProvider(
            scope.get(),
            scope.get<FileSystem>()
        )
    } else {
        // isOfflineMode() is read once, when this provider is built. A later change in offline
        // mode does not reach an instance that already exists.
        DownloadableToolboxAgentDistributionProvider(
            scope.get(),
            scope.get(),
            jbrDistributionProvider = scope.get<JbrDistributionProvider>(),
            isOfflineMode = scope.get<OfflineModeManager>().isOfflineMode
        )
    }

/**
 * This is an alias. It returns whatever is bound under the "defaultAgentProvider" qualifier, so
 * that binding must exist or resolution fails.
 */
private fun createDefaultAgentProvider(
    scope: Scope,
    params: ParametersHolder
): AgentDistributionProvider =
    scope.get<AgentDistributionProvider>(named("defaultAgentProvider"))


private fun createRemoteToolboxConfigurationManager(
    scope: Scope,
    params: ParametersHolder
): RemoteToolboxConfigurationManager {
    // getAll gathers every registered RemoteToolboxConfigurationProvider. If none are registered,
    // the manager gets an empty list rather than an error.
    return RemoteToolboxConfigurationManager(
        scope.getAll<RemoteToolboxConfigurationProvider>()
    )
}

private fun createJBAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): JBAccountConfigurationProvider {
    return JBAccountConfigurationProvider(scope.get())
}

private fun createGoogleAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): GoogleAccountConfigurationProvider {
    return GoogleAccountConfigurationProvider(scope.get())
}

private fun createEnterpriseAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): EnterpriseAccountConfigurationProvider {
    return EnterpriseAccountConfigurationProvider(
        scope.get<SettingsManager>(),
        scope.get<ToolboxEnterpriseAccountProvider>(),
        scope.get<EnterpriseConfigManager>()
    )
}

/** The remote projects, logs, agent distribution and remote configuration of the gateway. */
internal val gatewayRemoteModule = org.koin.dsl.module {
    single<com.jetbrains.toolbox.gateway.tool.ToolStateAggregator> { createRemoteToolStateAggregator(this, it) }
    single { createCachedRemoteProjectSource(this, it) }
    single<com.jetbrains.toolbox.project.ProjectDetector>(named("cachedRemote")) { findCachedRemoteProjectSource(this, it) }
    single<com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener>(named("cachedRemote")) { findCachedRemoteProjectSource(this, it) }
    factory<ProjectManager>(named("remote")) { createFilteredProjectManager(this, it) }
    factory<ProjectLogCollector>(named("remote")) { createProjectLogCollector(this, it) }
    single<RemoteDevLogArchiveCollector> { createRemoteDevLogArchiveCollector(this, it) }
    single<AgentDistributionProvider>(named("defaultAgentProvider")) { createAgentDistributionProvider(this, it) }
    single<AgentDistributionProvider> { createDefaultAgentProvider(this, it) }
    single { createRemoteToolboxConfigurationManager(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("jba")) { createJBAccountConfigurationProvider(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("google")) { createGoogleAccountConfigurationProvider(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("enterprise")) { createEnterpriseAccountConfigurationProvider(this, it) }
}
