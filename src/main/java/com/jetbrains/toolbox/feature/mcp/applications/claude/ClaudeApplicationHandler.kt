package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path

/**
 * Knows where one AI application keeps its MCP configuration and what entry makes it use the program's server.
 * Handlers are registered as entity types, so the detection sees each one appear.
 */
abstract class ClaudeApplicationHandler(
  val applicationName: String,
  private val fileSystem: FileSystem,
) : EntityType<ClaudeApplicationHandler.Registration>(null, ::Registration, "mcp-application/$applicationName") {
  class Registration(override val eid: EID) : Entity

  open val image: ImageKey get() = GenericImageKeys.plugin

  /** The JSON file whose `mcpServers` object lists the application's MCP servers. */
  abstract val configFile: Path

  /** Whether the application is installed here. */
  abstract fun detect(): Boolean

  /** The `mcpServers` entry that connects the application to the program's server with [token]. */
  abstract fun serverEntry(token: String): JsonObject

  /** Whether the application's configuration already lists the program's server. */
  fun isConfigured(): Boolean = readConfig()?.get("mcpServers")?.jsonObject?.containsKey(SERVER_NAME) == true

  /** Adds or replaces the program's entry in the configuration, keeping everything else in it. */
  fun configure(token: String) {
    val config = readConfig() ?: JsonObject(emptyMap())
    val servers = config["mcpServers"]?.jsonObject ?: JsonObject(emptyMap())
    val updated = JsonObject(config + ("mcpServers" to JsonObject(servers + (SERVER_NAME to serverEntry(token)))))
    configFile.parent?.let { fileSystem.createDirectories(it) }
    fileSystem.write(configFile) { writeUtf8(json.encodeToString(JsonObject.serializer(), updated)) }
  }

  private fun readConfig(): JsonObject? =
    if (fileSystem.exists(configFile)) json.parseToJsonElement(fileSystem.read(configFile) { readUtf8() }).jsonObject else null

  override fun toString(): String = applicationName

  companion object {
    /** The name the program's server has in the applications' configurations. */
    const val SERVER_NAME: String = "toolbox"

    private val json = Json { prettyPrint = true }

    internal fun entry(build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(build)
  }
}
