package com.jetbrains.toolbox.platform.mime.types

/** The media types under the package name some callers import; one object, in platform.mime. */
typealias MediaTypes = com.jetbrains.toolbox.platform.mime.MediaTypes
