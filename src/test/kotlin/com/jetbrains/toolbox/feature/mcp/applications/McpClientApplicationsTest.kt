/*
 * Drives the Claude Code MCP client handler through configuration requests in a fresh kernel, with
 * the handler's home folder in a temporary directory. Each test starts handler detection and
 * request handling on a work scope, registers the handler, waits for its McpClientApplication to
 * appear and then creates configuration requests, polling the application's state. The first
 * checks the server entry written to .claude.json and that the other keys stay. The second breaks
 * the file before a second request and checks that the error leaves the first token in force and
 * the only one stored.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeCodeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.impl.detectWhenHandlerAppears
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.shell.ShellEnvironment
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class McpClientApplicationsTest {
  /**
   * Only the home folder is replaced; the handler gets a shell with no path entries, no
   * executables and no variables.
   */
  private fun claudeCodeHandler(home: Path, fs: FileSystem): ClaudeCodeApplicationHandler {
    val paths = object : WellKnownPaths by StandardPaths {
      override val home: Path = home
    }
    val shell = object : ShellEnvironment {
      override val path: List<Path> = emptyList()
      override val pathString: String = ""
      override suspend fun awaitInitialization() {}
      override fun findExecutable(executable: String): Path? = null
      override fun get(name: String): String? = null
    }
    return ClaudeCodeApplicationHandler(paths, shell, fs)
  }

  /**
   * The kernel knows the application, request and auth entities the configuration flow reads and
   * writes.
   */
  private fun kernel(scope: CoroutineScope) = initializeKernel(
    scope, false, listOf(McpClientApplication, McpClientApplicationConfigurationRequest, BuiltinMcpServerAuth),
    Files.createTempDirectory("kernel"),
  )

  @Test
  fun `a configuration request writes the server entry with the application's token and keeps the rest`() {
    val home = Files.createTempDirectory("home").toOkioPath()
    val fs = FileSystem.SYSTEM
    // An existing key that the written configuration must keep.
    fs.write(home / ".claude.json") { writeUtf8("""{"theme":"dark"}""") }
    val handler = claudeCodeHandler(home, fs)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val kernel = kernel(scope)
    val auth = runBlocking(kernel) {
      // The work scope has its own SupervisorJob and is not a child of scope, so it is cancelled
      // by hand once the token is read.
      val work = CoroutineScope(kernel + SupervisorJob())
      // Detection and request handling start before register, so they see a handler that is
      // registered afterwards.
      work.detectWhenHandlerAppears()
      work.handleConfigurationRequests()
      change { register(handler) }
      withTimeout(10.seconds) {
        // Polls every 20 ms until the registration has produced an application.
        while (McpClientApplication.forHandler(handler) == null) delay(20)
        val application = McpClientApplication.forHandler(handler)!!
        // Right after it appears, the application is detected but not configured.
        assertEquals(McpClientApplication.State.DETECTED, application.state)
        change { McpClientApplicationConfigurationRequest.new(application) }
        while (application.state != McpClientApplication.State.CONFIGURED) delay(20)
        // The token leaves the kernel block so that the file can be checked after the scopes are
        // cancelled.
        application.auth!!.accessToken.also { work.cancel() }
      }
    }
    scope.cancel()

    val config = Json.parseToJsonElement(fs.read(home / ".claude.json") { readUtf8() }).jsonObject
    assertEquals("dark", config["theme"]!!.jsonPrimitive.content)
    val entry = config["mcpServers"]!!.jsonObject["toolbox"]!!.jsonObject
    // The header carries the same token the application holds, as "Bearer <token>".
    assertEquals("Bearer $auth", entry["headers"]!!.jsonObject["Authorization"]!!.jsonPrimitive.content)
    // The entry points at a fixed local address, port 3324 with the /sse path.
    assertEquals("http://127.0.0.1:3324/sse", entry["url"]!!.jsonPrimitive.content)
  }

  @Test
  fun `a reconfiguration that cannot write the configuration leaves the application's working token in force`() {
    val home = Files.createTempDirectory("home").toOkioPath()
    val fs = FileSystem.SYSTEM
    fs.write(home / ".claude.json") { writeUtf8("{}") }
    val handler = claudeCodeHandler(home, fs)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val kernel = kernel(scope)
    try {
      runBlocking(kernel) {
        // Here the work scope's job is a child of scope's job, so scope.cancel in finally also
        // stops detection and request handling.
        val work = CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job))
        work.detectWhenHandlerAppears()
        work.handleConfigurationRequests()
        change { register(handler) }
        withTimeout(10.seconds) {
          while (McpClientApplication.forHandler(handler) == null) delay(20)
          val application = McpClientApplication.forHandler(handler)!!
          change { McpClientApplicationConfigurationRequest.new(application) }
          while (application.state != McpClientApplication.State.CONFIGURED) delay(20)
          val working = application.auth!!.accessToken

          // The file no longer parses (a half-saved edit, say) when the user asks to configure the application again.
          fs.write(home / ".claude.json") { writeUtf8("{") }
          change { McpClientApplicationConfigurationRequest.new(application) }
          // The second request ends in CONFIGURATION_ERROR instead of CONFIGURED.
          while (application.state != McpClientApplication.State.CONFIGURATION_ERROR) delay(20)
          assertEquals(working, application.auth?.accessToken)
          // Only one auth is left, and it holds the token that worked, so the failed request
          // leaves no other token stored.
          assertEquals(listOf(working), BuiltinMcpServerAuth.all().map { it.accessToken })
        }
      }
    }
    finally {
      scope.cancel()
    }
  }
}
