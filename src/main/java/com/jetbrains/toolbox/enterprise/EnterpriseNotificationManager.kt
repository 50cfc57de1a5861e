/*
 * Records plugin information for tool instances, grouped first by the tool's installation
 * directory path and then by a time-plus-sequence key. Concurrent maps let several threads add
 * entries.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Instant
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseNotificationManager(private val clock: Clock) {
  private val counter = AtomicLong()

  private val installedPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val disabledPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val vmOptionsChanged = ConcurrentHashMap<String, Instant>()


  fun addInstalledPluginInfo(item: ToolInstance, info: PluginInfo) {
    addInfo(item, info, installedPlugins)
  }

  private fun addInfo(item: ToolInstance, info: PluginInfo, map: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>) {
    val key = item.key()
    // computeIfAbsent creates the inner map atomically on first use of a directory, so concurrent
    // first additions for one tool share the same map.
    map.computeIfAbsent(key) { ConcurrentHashMap() }.let {
      // The counter keeps keys unique, so two entries at the same instant get orders such as 5 and
      // 6 and neither overwrites the other.
      it[UniqueTimeKey(clock.now(), counter.incrementAndGet())] = info
    }
  }

  private fun ToolInstance.key(): String = channel.installationDirectory.toString()

  private data class UniqueTimeKey(private val time: Instant, private val order: Long)
}
