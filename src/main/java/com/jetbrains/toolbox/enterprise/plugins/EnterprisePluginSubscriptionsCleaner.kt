/*
 * Looks up the tool's subscriptions file through the resolver and deletes it on the IO dispatcher;
 * a tool whose path cannot be resolved is left untouched.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import org.tinylog.kotlin.Logger

/** Deletes the plugin subscriptions file of a tool when it leaves the organisation's management. */
class EnterprisePluginSubscriptionsCleaner(
  private val fileSystem: FileSystem,
  private val pathResolver: EnterprisePluginSubscriptionsPathResolver,
) {
  suspend fun removePluginSubscriptions(toolInstance: ToolInstance) {
    val path = pathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return
    Logger.info("Removing TBE plugin subscriptions at $path")
    // With mustExist = false, deleting a file that is already gone does nothing instead of
    // failing.
    withContext(Dispatchers.IO) { fileSystem.delete(path, mustExist = false) }
  }
}
