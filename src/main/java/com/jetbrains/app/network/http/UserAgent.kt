package com.jetbrains.app.network.http

import com.jetbrains.app.os.Os

/** [product] followed by the operating system and its version, as the program's requests name themselves. */
fun userAgentString(product: String): String = "$product (${Os.currentNameAndVersion}; ${System.getProperty("os.arch")})"
