/*
 * Converts environment ids between the gateway and UI forms in both directions, wrapping or
 * unwrapping the provider id and passing the environment id through.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.UIDevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId

fun DevEnvironmentId.toUIDevEnvironmentId(): UIDevEnvironmentId = UIDevEnvironmentId(providerId.value, environmentId)

fun UIDevEnvironmentId.toDevEnvironmentId(): DevEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
