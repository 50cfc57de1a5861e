package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber

/** The range of plugin API versions this program loads plugins for: up to the API it implements. */
val minimumCompatibleVersion: BuildNumber = BuildNumber("0.1.0")
val maximumCompatibleVersion: BuildNumber = Build.pluginApiVersion
