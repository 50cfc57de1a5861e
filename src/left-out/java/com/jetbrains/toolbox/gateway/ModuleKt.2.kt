package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

private fun Scope.remoteProjectLauncher(it: ParametersHolder): RemoteProjectLauncher =
  RemoteProjectLauncher(get(), get(), get())

private fun Scope.remoteProjectDetector(it: ParametersHolder): RemoteProjectDetector =
  RemoteProjectDetector(get())

private fun Scope.remoteToolLaunchMethodUpdater(it: ParametersHolder): RemoteToolLaunchMethodUpdater =
  RemoteToolLaunchMethodUpdater(get(), get())

private fun Scope.cachedRemoteProjectLaunchMethodUpdater(it: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater =
  CachedRemoteProjectLaunchMethodUpdater(get(), get(), get(), get())

private fun Scope.remoteProjectSource(it: ParametersHolder): RemoteProjectSource =
  RemoteProjectSource(get(), get(), get())

/** Registrations of the older remote project source (left out with it). */
val olderRemoteProjectsModule = org.koin.dsl.module {
    single { remoteProjectLauncher(it) }
    single { remoteProjectDetector(it) }
    single { remoteToolLaunchMethodUpdater(it) }
    single { cachedRemoteProjectLaunchMethodUpdater(it) }
    single { remoteProjectSource(it) }
}
