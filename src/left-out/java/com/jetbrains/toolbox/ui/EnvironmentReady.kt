/*
 * True when the environment is present or the pair's flag is false.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment

internal suspend fun isEnvironmentReady(result: Pair<DevEnvironment?, Boolean>): Boolean = result.first != null || !result.second
