package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.i18n.I18nManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Each get() infers its type from the constructor parameter it fills and resolves it from this
 * Koin scope. If two parameters share a type, swapping them still compiles.
 */
private fun Scope.clientConnectionTracker(it: ParametersHolder): ClientConnectionTracker =
  ClientConnectionTracker(get(), get(), get())

private fun Scope.connectionStateListener(it: ParametersHolder): ConnectionStateListener =
  ConnectionStateListener(get())

private fun Scope.rawInterfacesFactory(it: ParametersHolder): RawInterfacesFactory =
  RawInterfacesFactoryImpl(
    toolCounterpartManager = get(),
    toolLogCollector = get(named("remoteLogCollector")),
    i18n = get<I18nManager>().state,
    remoteToolboxConfigurationManager = get(),
    remoteDevLogArchiveCollector = get(),
    keychain = get(),
    coroutineScope = get(),
    imageCache = get(),
    coroutineExceptionHandler = get(),
  )

private fun Scope.environmentVisibilityManager(it: ParametersHolder): EnvironmentVisibilityManager =
  EnvironmentVisibilityManagerImpl(get())

private fun Scope.sshPasswordStore(it: ParametersHolder): SshPasswordStore =
  SshPasswordStore(get())

private fun Scope.remoteProjectLauncher(it: ParametersHolder): RemoteProjectLauncher =
  RemoteProjectLauncher(get(), get(), get())

private fun Scope.remoteProjectDetector(it: ParametersHolder): RemoteProjectDetector =
  RemoteProjectDetector(get())

private fun Scope.remoteToolLaunchMethodUpdater(it: ParametersHolder): RemoteToolLaunchMethodUpdater =
  RemoteToolLaunchMethodUpdater(get(), get())

private fun Scope.customToolLaunchMethodUpdater(it: ParametersHolder): CustomToolLaunchMethodUpdater =
  CustomToolLaunchMethodUpdater(get(), get(), get())

private fun Scope.cachedRemoteProjectLaunchMethodUpdater(it: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater =
  CachedRemoteProjectLaunchMethodUpdater(get(), get(), get(), get())

/**
 * The cache file is remote_projects.json under the Toolbox cache location. Renaming or moving it
 * means projects cached at the old path are no longer read.
 */
private fun Scope.remoteProjectCache(it: ParametersHolder): RemoteProjectCache =
  RemoteProjectCache(get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json"), get())

private fun Scope.remoteProjectSource(it: ParametersHolder): RemoteProjectSource =
  RemoteProjectSource(get(), get(), get())

private fun Scope.remoteProjectStatusAggregator(it: ParametersHolder): RemoteProjectStatusAggregatorImpl =
  RemoteProjectStatusAggregatorImpl(providerManager = get(), localToolProcessManager = get(), coroutineScope = get())

/** The gateway's environments, connections and remote projects. */
internal val gatewayEnvironmentsModule = org.koin.dsl.module {
    single { clientConnectionTracker(it) }
    single { connectionStateListener(it) }
    single { rawInterfacesFactory(it) }
    single { environmentVisibilityManager(it) }
    single { sshPasswordStore(it) }
    single { remoteProjectLauncher(it) }
    single { remoteProjectDetector(it) }
    single { remoteToolLaunchMethodUpdater(it) }
    single { customToolLaunchMethodUpdater(it) }
    single { cachedRemoteProjectLaunchMethodUpdater(it) }
    single { remoteProjectCache(it) }
    single { remoteProjectSource(it) }
    single { remoteProjectStatusAggregator(it) }
}
