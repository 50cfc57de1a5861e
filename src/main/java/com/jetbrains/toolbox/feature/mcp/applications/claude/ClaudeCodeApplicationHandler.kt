/*
 * Describes the command-line agent for the MCP feature. Its configuration is .claude.json in the
 * home directory, and its entry points at a fixed local SSE address and carries the token as a
 * bearer header.
 */
package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okio.FileSystem
import okio.Path

/** The command-line coding agent: it reaches HTTP servers itself, so its entry names the server's SSE endpoint. */
class ClaudeCodeApplicationHandler(
  private val wellKnownPaths: WellKnownPaths,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem: FileSystem,
) : ClaudeApplicationHandler("Claude Code", fileSystem) {
  override val configFile: Path get() = wellKnownPaths.home / ".claude.json"

  /**
   * The agent counts as installed when the shell environment finds a claude executable or the
   * configuration file already exists.
   */
  override fun detect(): Boolean = shellEnvironment.findExecutable("claude") != null || fileSystem.exists(configFile)

  override fun serverEntry(token: String): JsonObject = entry {
    put("type", "sse")
    put("url", "http://127.0.0.1:3324/sse")
    // The agent sends the token in the Authorization header of each request.
    putJsonObject("headers") { put("Authorization", "Bearer $token") }
  }
}
