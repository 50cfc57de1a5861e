/*
 * Finds the subscription channels an enterprise configuration assigns to a plugin in an
 * IntelliJ-based tool instance, using a JSON subscriptions file whose path the injected resolver
 * supplies. The lookup goes from detectPluginChannel through path resolution to a cached read of
 * that file. The cache is keyed by path and stores the parsed list with the file's last-modified
 * time. A file is parsed again only when that time changes.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterprisePluginChannelDetectorImpl internal constructor(
  private val fileSystem: FileSystem,
  private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver
) : EnterprisePluginChannelDetector {

  // Cached subscriptions per file, together with the file's last modification time
  private val enterprisePluginSubscriptions: ConcurrentHashMap<Path, Pair<EnterprisePluginSubscriptions, Long>> =
    ConcurrentHashMap()

  public override suspend fun detectPluginChannel(
    toolInstance: ToolInstance,
    pluginId: PluginId
  ): EnterpriseSubscriptionChannels? {
    // Instances whose channel has no intellij part return null before any path lookup or file
    // access.
    if (toolInstance.channel.intellij == null) return null
    val subscriptions = getEnterprisePluginSubscriptions(toolInstance)
    val pluginSubscriptions = subscriptions?.pluginSubscriptions
    // If several entries share the plugin id, the first one in file order is used.
    val subscription = pluginSubscriptions?.firstOrNull { it.descriptor.pluginId == pluginId }
    return subscription?.let { EnterpriseSubscriptionChannels(it.channel, it.serverDefinedChannel) }
  }

  private suspend fun getEnterprisePluginSubscriptions(
    toolInstance: ToolInstance
  ): EnterprisePluginSubscriptions? {
    val path = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return null
    return readPluginSubscriptionsFileIfNeeded(path)
  }

  private fun readPluginSubscriptionsFileIfNeeded(path: Path): EnterprisePluginSubscriptions? {
    if (!fileSystem.exists(path)) {
      Logger.info("`tbe-plugin-subscriptions.json` doesn't exist at $path")
      return null
    }

    // compute runs atomically per path, so concurrent callers do not parse the same file twice. If
    // the lambda returns null, such as on a failed read, ConcurrentHashMap removes the entry and
    // the next call reads the file again.
    return enterprisePluginSubscriptions.compute(path) { _, existing ->
      val currentLastModifiedAtMillis = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis ?: 0L
      when {
        existing == null || existing.second != currentLastModifiedAtMillis -> {
          readPluginSubscriptionsFile(path)?.let { Pair(it, currentLastModifiedAtMillis) }
        }

        else -> {
          existing
        }
      }
    }?.first
  }

  private fun readPluginSubscriptionsFile(path: Path): EnterprisePluginSubscriptions? {
    val pluginSubscriptionsList = try {
      fileSystem.source(path).buffer().use {
        jsonx.decodeFromBufferedSource<List<EnterprisePluginSubscription>>(it)
      }
    } catch (e: IOException) {
      Logger.warn("Unable to read `tbe-plugin-subscriptions.json` due to $e")
      null
    }
    return pluginSubscriptionsList?.let { EnterprisePluginSubscriptions(it) }
  }
}
