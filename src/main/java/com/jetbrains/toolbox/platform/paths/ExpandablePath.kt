package com.jetbrains.toolbox.platform.paths

import com.jetbrains.app.os.Os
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

/**
 * Read once when this file's class loads; later changes to user.home are not seen.
 */
private val Home = System.getProperty("user.home").toPath()

// Replaces %NAME%, $NAME and $NAME$ references with environment variable values.
// Unknown variables without a default are left as written.
internal fun String.withResolvedEnvironmentVariables(): String =
  this
    .replace(Regex("%([A-Za-z0-9_]+)%")) { resolveEnvironmentVariable(it.groupValues[1], it.value) }
    .replace(Regex("\\$([A-Za-z0-9_]+)\\$?")) { resolveEnvironmentVariable(it.groupValues[1], it.value) }


private fun resolveEnvironmentVariable(name: String, original: String): String = when {
  // On Windows, HOME maps to the user profile directory
  Os.isWindows() && name == "HOME" -> System.getenv("USERPROFILE")
  else -> System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: original
}

/**
 * Only these three XDG names have defaults; any other unset name returns null, so the reference
 * stays as written.
 */
private fun defaultEnvironmentVariableValue(variableName: String) =
  // Fallbacks for the XDG base directories, relative to the user's home directory.
  when (variableName) {
    "XDG_CACHE_HOME" -> Home.resolve(".cache").toString()
    "XDG_DATA_HOME" -> Home.resolve(".local").resolve("share").toString()
    "XDG_CONFIG_HOME" -> Home.resolve(".config").toString()
    else -> null
  }
