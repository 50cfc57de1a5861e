@file:JvmName("SshToolboxAgentDeploymentDownloadRequestHandlerKt")

package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS

/**
 * Pairs without '=' or with an empty key are dropped. Values are not percent-decoded. For a
 * repeated key the last value wins.
 */
internal fun parseInlineUriQueryParams(rawQuery: String?): Map<String, String> =
  if (rawQuery.isNullOrEmpty()) {
    emptyMap()
  } else {
    rawQuery.split('&').mapNotNull { pair ->
      val eq = pair.indexOf('=')
      if (eq <= 0) null else pair.substring(0, eq) to pair.substring(eq + 1)
    }.toMap()
  }

/**
 * Unknown keys give null, which the caller reports as a missing parameter.
 */
internal fun osFromUrlKey(value: String): OS? = when (value) {
  "linux" -> OS.Linux
  "macos" -> OS.MacOS
  "windows" -> OS.Windows
  else -> null
}

internal fun archFromUrlKey(value: String): Arch? = when (value) {
  "x86_64" -> Arch.X64
  "aarch64" -> Arch.ARM64
  else -> null
}
