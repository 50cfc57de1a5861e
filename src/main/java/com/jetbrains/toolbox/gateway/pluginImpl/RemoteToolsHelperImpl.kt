/*
 * Answers remote-tool requests for dev environments of one provider. Each public method looks up
 * the environment's raw interfaces, parses the text hint into search rules, and runs those rules
 * against the environment's remote tool build query. The listing methods return matches as
 * "productCode-buildNumber" strings, or an empty list when the environment is not found.
 * Installation takes the latest available match, returns true if that exact build is already
 * installed, and otherwise installs it. Installs on one instance run one at a time under a shared
 * mutex.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.toPrettyString
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class RemoteToolsHelperImpl(
  private val providerId: DevEnvironmentProviderId,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val toolHintParser: ToolHintParser,
) : RemoteToolsHelper {

  /**
   * Combines the constructor's providerId with the given id to form the full environment id.
   * Returns null when no environment is found or the environment has no rawInterfaces flow;
   * otherwise returns the result of firstNotNull on that flow.
   */
  private suspend fun getRawInterfaces(environmentId: String): RawInterfaces? {
    val environment = devEnvironmentManager.findEnvironment(DevEnvironmentId(providerId, environmentId))
    val ds = environment?.rawInterfaces ?: return null
    return ds.firstNotNull()
  }

  override suspend fun getAvailableRemoteTools(
    environmentId: String,
    hint: String
  ): List<String> {
    Logger.info("Received request to get available remote tools for environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't list available remote tools because the environment $environmentId doesn't exist")
      return emptyList()
    }

    val query = rawInterfaces.remoteIdeaToolBuildQuery
    val rules = toolHintParser.parse(hint)
    Logger.debug { "Requested available tools query:\n" + dumpRules(rules) }
    // Each match becomes product code and build number joined by a dash, so product code IU with
    // build 241.1 yields "IU-241.1".
    return query
      .findAvailableTools(rules)
      .map { "${it.productCode}-${it.buildNumber}" }
  }

  override suspend fun getInstalledRemoteTools(
    environmentId: String,
    hint: String
  ): List<String> {
    Logger.info("Received request to get installed remote tools for environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't list installed remote tools because the environment $environmentId doesn't exist")
      return emptyList()
    }
    val query = rawInterfaces.remoteIdeaToolBuildQuery
    val rules = toolHintParser.parse(hint)
    Logger.debug { "Requested installed tools query:\n" + dumpRules(rules) }
    return query.findInstalledTools(rules)
      .map { "${it.productCode}-${it.buildNumber}" }
  }

  /**
   * Shared by every installRemoteTool call on this instance. Holding it across both the installed
   * check and the install keeps two concurrent requests for the same build from both starting an
   * install.
   */
  private val installMutex = Mutex()
  override suspend fun installRemoteTool(
    environmentId: String,
    hint: String
  ): Boolean {
    Logger.info("Received request to install remote tool in environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId = environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't install remote tool because the environment $environmentId doesn't exist")
      return false
    }

    val query = rawInterfaces.remoteIdeaToolBuildQuery
    val rules = toolHintParser.parse(hint = hint)
    Logger.debug { "Requested tool installation by query:\n" + dumpRules(rules) }
    val tool = query.findLatestAvailableTool(rules)
    if (tool == null) {
      Logger.error("Couldn't find latest build of available tool $environmentId, hint: $hint")
      return false
    }
    Logger.info("Trying to install tool ${tool.productCode}-${tool.buildNumber} in environment: $environmentId")

    // The scope is passed to getToolStateManager, so work the manager starts in it is tied to this
    // call, and coroutineScope returns only after that work finishes.
    return coroutineScope {
      val toolStateManager = rawInterfaces.getToolStateManager(this)
      installMutex.withLock {
        // Reads the current value of the lookup for this exact tool id, version and build. A
        // non-null first element counts as already installed, so the request succeeds without
        // installing again.
        val installedTool = toolStateManager
          .getInstalledTool(tool.toolId, tool.productVersion, tool.buildNumber)
          .value
          ?.first
        if (installedTool != null) {
          Logger.info("Tool ${tool.productCode}-${tool.buildNumber} is already installed in environment $environmentId")
          return@withLock true
        }

        try {
          toolStateManager.install(tool.toolId, tool.productVersion, tool.buildNumber, true)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          Logger.error(e, "Failed to install remote tool in environment $environmentId, hint: $hint")
          return@withLock false
        }

        return@withLock true
      }
    }
  }

  /**
   * Puts each rule on its own line with a " -" prefix. It is called only inside lazy debug log
   * lambdas, so the string is built only when debug logging is enabled.
   */
  private fun dumpRules(rules: Set<ToolSearchRule>): String {
    return rules.joinToString("\n") { " -" + it.toPrettyString() }
  }

}
