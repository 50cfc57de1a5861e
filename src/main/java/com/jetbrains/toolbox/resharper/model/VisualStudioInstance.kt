package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

/** An installed Visual Studio 2017 or newer, as the Windows setup configuration reports it. */
data class VisualStudioInstance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val buildNumber: BuildNumber,
    val installPath: Path,
)
