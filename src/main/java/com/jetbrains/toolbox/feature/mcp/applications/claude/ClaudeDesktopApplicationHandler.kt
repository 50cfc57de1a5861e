package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.integration.OSIntegrationManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import okio.FileSystem
import okio.Path

/**
 * The desktop chat application. It starts its MCP servers as local commands, so its entry runs the program's
 * stdio proxy, which forwards to the server over a websocket with the token in its environment.
 */
class ClaudeDesktopApplicationHandler(
  private val wellKnownPaths: WellKnownPaths,
  private val fileSystem: FileSystem,
  private val osIntegrationManager: OSIntegrationManager,
) : ClaudeApplicationHandler("Claude Desktop", fileSystem) {
  private val configDir: Path
    get() = when {
      Os.isMac -> wellKnownPaths.home / "Library" / "Application Support" / "Claude"
      Os.isWindows -> wellKnownPaths.home / "AppData" / "Roaming" / "Claude"
      else -> wellKnownPaths.configHome / "Claude"
    }

  override val configFile: Path get() = configDir / "claude_desktop_config.json"

  override fun detect(): Boolean = fileSystem.exists(configDir)

  override fun serverEntry(token: String): JsonObject = entry {
    // The proxy runs on the program's own runtime and classes.
    val java = ProcessHandle.current().info().command().orElse(osIntegrationManager.applicationExecutable.toString())
    put("command", java)
    putJsonArray("args") {
      add("-cp")
      add(System.getProperty("java.class.path"))
      add(PROXY_MAIN_CLASS)
    }
    putJsonObject("env") { put("TB_MCP_AUTH_TOKEN", token) }
  }

  companion object {
    const val PROXY_MAIN_CLASS: String = "com.jetbrains.toolbox.feature.mcp.proxy.ServerKt"
  }
}
