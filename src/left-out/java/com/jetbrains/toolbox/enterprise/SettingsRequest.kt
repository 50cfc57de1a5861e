/*
 * Serializable payload describing the host system, the toolbox version and a list of tools.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

/**
 * Default values are read at each construction, so callers need to pass only tools.
 */
@Serializable
class SettingsRequest(
  val os: String = OS.type,
  val osVersion: String = OS.fullKernelVersion,
  val arch: String = OS.cpuArch,
  val toolboxVersion: String = Build.version,
  val tools: List<AppTypeAndBuild>,
)
