/*
 * Pairs the first environment with a matching id, or null if none, with the given loading flag.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId

internal suspend fun findEnvironmentWithLoading(
  environments: List<DevEnvironment>,
  loading: Boolean,
  id: DevEnvironmentId,
): Pair<DevEnvironment?, Boolean> = environments.firstOrNull { it.id == id } to loading
