package com.jetbrains.toolbox.gateway

import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Test-only factory that exposes the implementation through its interface type.
 */
@TestOnly
@VisibleForTesting
fun newEnvironmentVisibilityManagerImpl(
    devEnvironmentManager: DevEnvironmentManager
): EnvironmentVisibilityManager {
    return EnvironmentVisibilityManagerImpl(devEnvironmentManager)
}
