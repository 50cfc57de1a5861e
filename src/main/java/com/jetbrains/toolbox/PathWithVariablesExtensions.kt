/*
 * Expands environment-variable references in a string into an okio Path. %NAME% forms are replaced
 * first, then $NAME or $NAME$ forms. Each name is looked up in the environment, then in the XDG
 * defaults under the home directory, and is otherwise left as written.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import okio.Path
import okio.Path.Companion.toPath
import kotlin.text.Regex

val String.expanded: Path
        get() {
          val startEnv = "%"
          val endEnv = "%"
          // For example, with HOME set to /u, "%HOME%/a" becomes "/u/a".
          val result = this.replace(Regex("$startEnv([A-Za-z0-9_]+)$endEnv")) { matchResult ->
              resolveEnvironmentVariable(matchResult.groupValues[1], matchResult.value)
            }
          // $NAME or $NAME$ style variables
          return result.replace(Regex("\\$([A-Za-z0-9_]+)\\$?")) { matchResult ->
            resolveEnvironmentVariable(matchResult.groupValues[1], matchResult.value)
          }.toPath()
        }

private fun resolveEnvironmentVariable(capture: String, originalValue: String): String {
  if (Os.isWindows() && capture == "HOME") return System.getenv("USERPROFILE")

  return System.getenv(capture) ?: defaultEnvironmentVariableValue(capture) ?: originalValue
}

/**
 * Null lets the caller keep the original matched text.
 */
private fun defaultEnvironmentVariableValue(capture: String): String? = when (capture) {
  "XDG_DATA_HOME" -> StandardPaths.getHome().resolve(".local").resolve("share").toString()
  "XDG_CONFIG_HOME" -> StandardPaths.getHome().resolve(".config").toString()
  "XDG_CACHE_HOME" -> StandardPaths.getHome().resolve(".cache").toString()
  else -> null
}
