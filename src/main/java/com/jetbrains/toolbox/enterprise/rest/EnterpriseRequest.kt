/*
 * Builds the request body for fetching enterprise settings, filling in the current OS kernel name,
 * OS version, CPU architecture and app build number alongside the caller's tools and flags.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build

/**
 * Defaults ask for no tools, with both flags off.
 */
fun enterpriseSettingsRequest(
  tools: List<AppTypeAndBuild> = listOf(),
  batch: Boolean = false,
  fullVersions: Boolean = false,
): EnterpriseSettingsRequest {
  return EnterpriseSettingsRequest(
    os = Os.current.kernelName,
    osVersion = Os.currentVersion,
    architecture = CpuArch.current.archName,
    version = Build.buildNumber,
    tools = tools,
    batch = batch,
    fullVersions = fullVersions
  )
}
