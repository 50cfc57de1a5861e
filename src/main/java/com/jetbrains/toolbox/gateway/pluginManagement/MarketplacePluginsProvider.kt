/*
 * Keeps two cached marketplace lists, the available plugins and the updates for installed plugins,
 * each fetched in the given scope by its own Cache. A cache fetches on its first subscribe or read
 * and fetches again only after invalidateCaches. isLoading is true while any fetch runs. Each
 * fetch reads the chosen marketplace instance when it starts.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The plugins the marketplace offers and the updates it has for the installed plugins. Each list is fetched on first
 * use and again after its cache is invalidated; a failed fetch leaves an empty list, and a failed update check is
 * shown to the user.
 */
class MarketplacePluginsProvider(
    private val fetcher: MarketplacePluginFetcher,
    settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope,
    private val installedPlugins: StateFlow<Map<PluginId, InstalledPlugin>>,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
) {
    /**
     * Counts the fetches running now across both caches. With two running it is 2, and isLoading
     * stays true until both have ended.
     */
    private val loads = MutableStateFlow(0)
    val isLoading: StateFlow<Boolean> = loads.map { it > 0 }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /** The marketplace the internal settings pick; the default one when the setting names none. */
    val marketplaceInstance: StateFlow<MarketplaceInstance> = settingsManager.settings
        .map { settings -> MarketplaceInstance.values.firstOrNull { it.moniker == settings.internal.pluginsSource } ?: MarketplaceInstance.PROD }
        .stateIn(coroutineScope, SharingStarted.Eagerly, MarketplaceInstance.PROD)

    val availablePlugins = Cache("available plugins") {
        fetcher.fetchPlugins(marketplaceInstance.value, coroutineScope).plugins
    }

    val pluginUpdates = Cache("plugin updates", onFailure = { e ->
        snackbarManager.showSnackbar(snackbarManager.failedToFetchPluginUpdates(e.message ?: i18n.tr("Unknown error")))
    }) {
        // Asks for updates of the installed plugin ids as known when the fetch starts. A plugin
        // installed later is not covered until the cache is invalidated.
        fetcher.fetchUpdates(marketplaceInstance.value, installedPlugins.value.keys.toList()).updates.map { it.toUpdate() }
    }

    inner class Cache<T>(
        private val name: String,
        private val onFailure: suspend (Exception) -> Unit = {},
        private val load: suspend () -> List<T>,
    ) {
        private val value = MutableStateFlow<List<T>?>(null)
        // Non-null once a fetch has been launched, even after it ended or failed. ensureLoaded
        // therefore launches nothing more until invalidateCaches clears it.
        private var job: Job? = null

        /** The list, null until the first fetch ends. */
        fun subscribe(): Flow<List<T>?> {
            ensureLoaded()
            return value.asStateFlow()
        }

        suspend fun getCurrentValue(): List<T> {
            ensureLoaded()
            // Suspends until some fetch has set a list. After a failure, that list is the empty
            // one or the earlier one.
            return value.filterNotNull().first()
        }

        fun invalidateCaches() {
            // The old list stays in value, so subscribers keep seeing it until the new fetch sets
            // its result.
            synchronized(this) { job?.cancel(); job = null }
            ensureLoaded()
        }

        private fun ensureLoaded() = synchronized(this) {
            if (job != null) return@synchronized
            job = coroutineScope.launch {
                loads.update { it + 1 }
                try {
                    value.value = load()
                } catch (e: CancellationException) {
                    // Rethrown so that a cancelled fetch is not treated as a failure: nothing is
                    // logged, onFailure isn't called and the list is left as it was.
                    throw e
                } catch (e: Exception) {
                    Logger.warn(e, "Failed to fetch $name from the marketplace")
                    // An earlier list is kept. Only a failing first fetch leaves the empty list,
                    // which also releases callers waiting in getCurrentValue.
                    value.value = value.value ?: emptyList()
                    onFailure(e)
                } finally {
                    loads.update { it - 1 }
                }
            }
        }
    }
}
