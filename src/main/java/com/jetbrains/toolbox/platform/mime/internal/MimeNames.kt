package com.jetbrains.toolbox.platform.mime.internal

import com.jetbrains.toolbox.platform.mime.toRawData as publicToRawData

/** The mime types under the older package name some callers import; one set of classes, in platform.mime. */
typealias DataUri = com.jetbrains.toolbox.platform.mime.DataUri

typealias MediaType = com.jetbrains.toolbox.platform.mime.MediaType

fun DataUri.toRawData(): Pair<String, ByteArray>? = publicToRawData()
