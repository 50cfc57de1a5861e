/*
 * Records, for each application type and build, which plugins enterprise policy installed or
 * disabled and when its VM options last changed. Each add call stamps the entry with the clock's
 * current time. getCurrentNotificationPayload turns everything newer than a given instant into a
 * payload, then prunes plugin entries at or before that instant. The maps are concurrent and the
 * sequence counter is atomic, so add calls may run alongside each other.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.EnterpriseNotificationPayload
import com.jetbrains.toolbox.datamodel.PluginInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Collects plugin and VM option changes applied by enterprise policy, to be reported via [getCurrentNotificationPayload].
 * Entries recorded at or before the requested instant are dropped once a payload is produced.
 */
class LegacyEnterpriseNotificationManager(
  private val clock: Clock
) {
  /**
   * The counter value keeps keys distinct when clock.now() returns the same instant twice, since a
   * data class compares every constructor property.
   */
  private data class UniqueTimeKey(val time: Instant, private val order: Long)
  
  private val counter = AtomicLong()

  private val installedPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val disabledPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val vmOptionsChanged = ConcurrentHashMap<String, Instant>()

  fun addInstalledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, installedPlugins)
  }

  fun addDisabledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, disabledPlugins)
  }

  fun addVmOptionsChanged(item: LocalFeedItem) {
    // Only the latest change time per item is kept, and getCurrentNotificationPayload never
    // removes it.
    vmOptionsChanged[item.key()] = clock.now()
  }

  private fun addInfo(item: LocalFeedItem, info: PluginInfo, target: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>) {
    // computeIfAbsent creates the inner map on first use without replacing one another thread has
    // just added.
    target.computeIfAbsent(item.key()) { ConcurrentHashMap<UniqueTimeKey, PluginInfo>() }
      .put(UniqueTimeKey(clock.now(), counter.incrementAndGet()), info)
  }

  fun getCurrentNotificationPayload(after: Instant, item: LocalFeedItem): EnterpriseNotificationPayload? {
    val key = item.key()
    val installed = installedPlugins[key].filterIsAfter(after).toSet()
    val disabled = disabledPlugins[key].filterIsAfter(after).toSet()
    // True only when the recorded change is strictly later than after; an item with no record
    // gives false.
    val vmOptions = vmOptionsChanged[key]?.let { it > after } ?: false
    // When nothing is newer than after, it returns null and prunes nothing.
    if (installed.isEmpty() && disabled.isEmpty() && !vmOptions) {
      return null
    }

    // With entries at t1 <= after < t2, the payload holds t2's plugin and only t1 is removed, so
    // another call with the same after reports t2 again.
    installedPlugins[key]?.removeBefore(after)
    disabledPlugins[key]?.removeBefore(after)

    return EnterpriseNotificationPayload(installed, disabled, vmOptions)
  }

  private fun Map<UniqueTimeKey, PluginInfo>?.filterIsAfter(after: Instant): List<PluginInfo> =
    this?.filterKeys { it.time > after }?.values?.toList() ?: emptyList()

  /**
   * The two parts are joined with no separator.
   */
  private fun LocalFeedItem.key() = "$applicationType${build.toString()}"

  private fun MutableMap<UniqueTimeKey, *>.removeBefore(before: Instant) {
    // filterKeys builds a separate map, so removing from this map inside forEach does not alter
    // what is being iterated.
    filterKeys { it.time <= before }.forEach { remove(it.key) }
  }
}
