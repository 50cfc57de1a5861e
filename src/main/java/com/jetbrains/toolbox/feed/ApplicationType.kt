package com.jetbrains.toolbox.feed

/** The application type under the name the older feed callers import; one class, in platform.tools. */
typealias ApplicationType = com.jetbrains.toolbox.platform.tools.ToolId
