package com.jetbrains.toolbox.installCommands

import java.util.Base64
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Reads the value of `--install-command`: a Base64 text of a JSON list of [InstallCommand]s, each
 * named by its "type".
 */
class InstallCommandFactory {
  private val json = Json { ignoreUnknownKeys = true }

  /** The commands, or null when [encoded] is not such a list. */
  fun create(encoded: String): List<InstallCommand>? = try {
    json.decodeFromString<List<InstallCommand>>(Base64.getDecoder().decode(encoded.trim()).decodeToString())
  }
  catch (e: IllegalArgumentException) {
    Logger.warn(e) { "Cannot read the install command" }
    null
  }
}
