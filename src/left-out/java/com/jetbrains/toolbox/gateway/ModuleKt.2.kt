/*
 * Builds a CachedRemoteProjectLaunchMethodUpdater inside a Koin scope.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each get() resolves one of the four constructor arguments from this scope by the parameter's
 * expected type.
 */
private fun Scope.cachedRemoteProjectLaunchMethodUpdater(it: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater =
  CachedRemoteProjectLaunchMethodUpdater(get(), get(), get(), get())
