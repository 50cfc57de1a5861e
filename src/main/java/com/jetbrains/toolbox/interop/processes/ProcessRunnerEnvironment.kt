/*
 * Builds a child process environment by editing the ProcessBuilder's own map in place. On Windows,
 * unless JETBRAINS_TOOLBOX_INHERIT_ENV asks for inheritance, the inherited variables are replaced
 * with the current user's environment. On Linux, prefixed backup variables are turned back into
 * their unprefixed originals. The fixed toolbox variables and then the caller's extras are applied
 * last, so the extras override everything else.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.interop.Win32Integration
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

object ProcessRunnerEnvironment {

  private val prefix = "JETBRAINS_TOOLBOX_"
  private val JETBRAINS_TOOLBOX_INHERIT_ENV = prefix + "INHERIT_ENV"
  private val JETBRAINS_TOOLBOX_AGENT = prefix + "AGENT"

  private val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

  /**
   * Each JETBRAINS_TOOLBOX_X entry is removed. X is then deleted if the backup holds the marker
   * value, or otherwise set to the backup value; for example, JETBRAINS_TOOLBOX_PATH=/usr/bin
   * gives PATH=/usr/bin. The prefix test also matches JETBRAINS_TOOLBOX_AGENT and
   * JETBRAINS_TOOLBOX_INHERIT_ENV.
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    val keys = environment.keys.toList() // make a copy to allow removing from the initial collection
    for (originalName in keys) {
      if (!originalName.startsWith(prefix)) {
        continue
      }
      val backupValue = environment[originalName] ?: ""
      environment.remove(originalName)

      val nameWithoutPrefix = originalName.removePrefix(prefix)
      when (backupValue) {
        UNSET_ENV_VAR_MAGIC_VALUE -> {
          Logger.info("Unsetting environment variable $nameWithoutPrefix")
          environment.remove(nameWithoutPrefix)
        }
        else -> {
          // Restore the backed-up value under its unprefixed name
          Logger.info("Restoring environment variable $nameWithoutPrefix to its original value $backupValue")
          environment[nameWithoutPrefix] = backupValue
        }
      }
    }
  }

  fun prepareUserEnvironment(builder: ProcessBuilder, os: Os, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
    val environment = builder.environment()
    if (os === Os.Windows && !shouldInheritEnvironment(environment)) {
      // Cancellation is rethrown so it keeps propagating. Any other failure is only logged, and
      // the inherited environment is left unchanged.
      val result = try {
        Result.success(Win32Integration.getCurrentUserEnvironment())
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        Result.failure(t)
      }
      result
        .onSuccess {
          val parsedEnv = it

          // remove all keys that exist now but are absent in parsedEnv; this is case-sensitive and may bring surprises
          val keysToRemove = environment.keys - parsedEnv.keys
          for (keyToRemove in keysToRemove) {
            environment.remove(keyToRemove)
          }
          // apply the changes
          for ((key, value) in parsedEnv) {
            environment[key] = value
          }
        }.onFailure {
          Logger.error(it, "Win32Integration::getCurrentUserEnvironment: ${it.message}")
        }
    }

    if (os === Os.Linux) {
      unsetCustomizedEnvironmentVariables(environment)
    }
    environment.put("TOOLBOX_VERSION", "3.4.2.80952")
    if (Build.isAgent) {
      environment.put(JETBRAINS_TOOLBOX_AGENT, "true")
    }
    environment.putAll(additionalEnvironment)
    return environment
  }

  @VisibleForTesting
  fun shouldInheritEnvironment(environment: Map<String, String>): Boolean {
    val env = environment[JETBRAINS_TOOLBOX_INHERIT_ENV]
    // True for any non-blank value except "0" or "false" in any letter case; for example, "1" or
    // "yes" inherit, while "FALSE" does not.
    return env != null && env.isNotBlank() && env != "0" && !env.equals("false", true)
  }
}
