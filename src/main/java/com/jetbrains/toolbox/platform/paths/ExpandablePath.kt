package com.jetbrains.toolbox.platform.paths

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable
import okio.Path
import okio.Path.Companion.toPath

@Serializable
@JvmInline
value class ExpandablePath(val value: String) {
  /**
   * Expansion runs on every read, so environment changes after construction show up in the result.
   */
  val expanded: Path
    get() {
      val pathString = value.withResolvedEnvironmentVariables()

      return pathString.toPath()
    }

  override fun toString(): String = value
}
