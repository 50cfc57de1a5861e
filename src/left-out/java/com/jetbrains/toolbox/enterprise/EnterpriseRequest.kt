/*
 * Builds an enterprise settings request that describes this machine's OS type, kernel version, CPU
 * architecture and Toolbox build number, listing the given active tools, which default to none.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseSettingsRequest

fun enterpriseSettingsRequest(tools: List<AppTypeAndBuild> = emptyList()) = EnterpriseSettingsRequest(
    osType = OS.type,
    osRelease = OS.fullKernelVersion,
    cpuArch = OS.cpuArch,
    toolboxBuildNumber = Build.buildNumber,
    activeTools = tools
)
