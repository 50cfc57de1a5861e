package com.jetbrains.toolbox.manager.tool

/**
 * This class is to wrap ide project paths that otherwise would be passed around as string
 */
@JvmInline
value class ProjectPath(val value: String)
