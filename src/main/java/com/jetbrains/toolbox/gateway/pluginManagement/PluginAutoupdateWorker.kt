package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

private val autoupdateNotificationCategory = NotificationCategory("Plugin Autoupdate", trl("Plugin Autoupdate"))

/**
 * Read in minutes; a missing or non-numeric property falls back to 10 minutes.
 */
private val VETO_RETRY_INTERVAL = (
        System.getProperty("toolbox.plugin.autoupdate.veto.retry.minutes")?.toLongOrNull()
            ?: 10L
        ).minutes


/**
 * Follows the plugin auto-update setting and, while it is enabled, applies available plugin updates automatically.
 *
 * When a vetoer denies an auto-update for a plugin, the plugin is kept in a pending state so that the update is
 * retried every [VETO_RETRY_INTERVAL].
 */
suspend fun pluginAutoupdateWorker(
    settingsManager: SettingsManager,
    pluginManager: PluginManager,
    vetoers: List<PluginAutoupdateVetoer>,
) {
    // collectLatest cancels the running worker when the setting changes, so disabling stops both
    // loops below and re-enabling starts fresh with empty sets.
    settingsManager.settings.map {
        it.plugins.autoUpdater
    }.distinctUntilChanged().collectLatest { isAutoUpdaterEnabled ->
        Logger.info("Plugin auto-update is ${if (isAutoUpdaterEnabled) "enabled" else "disabled"}")

        if (isAutoUpdaterEnabled) {
            autoupdateWorkerImpl(pluginManager = pluginManager, vetoers = vetoers)
        }
    }
}

private suspend fun autoupdateWorkerImpl(
    pluginManager: PluginManager,
    vetoers: List<PluginAutoupdateVetoer>,
) {
    // Ensure the plugin manager has finished its initial loading before checking for updates
    pluginManager.awaitInitialLoading()

    // Plugins that were seen as updatable but were vetoed from auto-updating on the previous attempt - these are re-checked periodically
    val pendingPlugins = MutableStateFlow<Set<String>>(emptySet())

    coroutineScope {
        // stateIn gives the retry loop a current value to read synchronously; it is bound to this
        // scope and stops with it.
        val availablePluginUpdatesStateFlow = pluginManager.availablePluginUpdates.stateIn(this)

        launch {
            val seenPluginIds = mutableSetOf<String>()
            availablePluginUpdatesStateFlow.collect { updates ->
                seenPluginIds.retainAll(updates.map { it.pluginId }.toSet())
                for (pluginUpdate in updates) {
                    // Each plugin id is handled once while it stays in the available updates, so a vetoed plugin is
                    // retried only by the pending loop below, not on later emissions.
                    if (!seenPluginIds.add(pluginUpdate.pluginId)) continue
                    if (isAllowedByVetoers(update = pluginUpdate, vetoers = vetoers)) {
                        pluginManager.update(pluginUpdate.xmlId)
                    } else {
                        pendingPlugins.update { it + pluginUpdate.pluginId }
                    }
                }
            }
        }

        launch {
            // keep track of the plugins that were vetoed from auto-updating before
            // -> will check them against the next vetoed state
            while (true) {
                // Waits before the first check, so the first retry comes a full interval after
                // startup.
                delay(VETO_RETRY_INTERVAL)

                val pending = pendingPlugins.value
                if (pending.isEmpty()) continue

                val updates = availablePluginUpdatesStateFlow.value
                val pendingUpdates = updates.filter { it.pluginId in pending }

                // prune pending plugins that are no longer available
                val stillAvailableIds = updates.map { it.pluginId }.toSet()
                // These are pending ids with no update left, e.g. pending {a, b} and available {b,
                // c} give {a}.
                val pendingCleaned = pending - stillAvailableIds
                // update() subtracts atomically, so ids added by the collector in the meantime are
                // kept.
                if (pendingCleaned.isNotEmpty()) pendingPlugins.update { it - pendingCleaned }

                if (pendingUpdates.isEmpty()) continue

                val allowed = ArrayList<MarketplacePluginUpdate>()
                for (update in pendingUpdates) {
                    if (isAllowedByVetoers(update = update, vetoers = vetoers)) {
                        Logger.info("Retrying auto-update for previously vetoed plugin: ${update.readable}")
                        pluginManager.update(update.xmlId)
                        allowed.add(update)
                    }
                }
                // Only allowed plugins leave the pending set; the rest are checked again next
                // interval.
                if (allowed.isNotEmpty()) pendingPlugins.update { it - allowed.map { plugin -> plugin.pluginId }.toSet() }
            }
        }
    }
}

/**
 * Returns true if [update] can be applied automatically according to all [vetoers].
 * The call is fail-safe: if a vetoer denies the auto-update or throws an exception, the update is treated as not allowed
 */
private fun isAllowedByVetoers(update: MarketplacePluginUpdate, vetoers: List<PluginAutoupdateVetoer>): Boolean {
    // all() stops at the first denial, so later vetoers are not asked; an empty vetoer list allows
    // every update.
    return vetoers.all { vetoer ->
        try {
            when (val verdict = vetoer.isUpdateAllowed(update)) {
                is PluginAutoupdateVetoerVerdict.Allow -> true
                is PluginAutoupdateVetoerVerdict.Deny -> {
                    Logger.debug("Auto-update denied for ${update.readable}: ${verdict.reason}")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.error(e, "Vetoer ${vetoer::class.java.simpleName} failed to compute")
            false
        }
    }
}

private fun notificationOnePlugin(plugin: InstalledPlugin): Pair<LocalizableString, LocalizableString> =
    trl("New version for {{plugin}}", "plugin" to plugin.name) to trl(
        "An update is available for {{plugin}}. It will be automatically installed when the plugin is not in use",
        "plugin" to plugin.name
    )

private fun notificationSeveralPlugins(plugins: List<InstalledPlugin>): Pair<LocalizableString, LocalizableString> {
    return trl("New version for {{count}} plugins", "count" to plugins.size.toString()) to trl(
        "Updates are available for {{count}} plugins. They will be automatically installed when plugins are not in use",
        "count" to plugins.size.toString()
    )
}
