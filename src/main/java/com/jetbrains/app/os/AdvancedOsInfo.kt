package com.jetbrains.app.os

import com.sun.jna.Function

/**
 * What the program knows of the system beyond [Os]: on Linux, the version of the C library, which
 * decides which tool builds can run.
 */
sealed interface AdvancedOsInfo {
  class Linux(val glibcVersion: String) : AdvancedOsInfo

  data object Other : AdvancedOsInfo

  companion object {
    val current: AdvancedOsInfo by lazy {
      if (!Os.isLinux) Other
      else Linux(runCatching { Function.getFunction("c", "gnu_get_libc_version").invokeString(emptyArray(), false) }.getOrNull() ?: "0")
    }
  }
}

val AdvancedOsInfo.isLinux: Boolean get() = this is AdvancedOsInfo.Linux

fun AdvancedOsInfo.asLinux(): AdvancedOsInfo.Linux = this as AdvancedOsInfo.Linux
