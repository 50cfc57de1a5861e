/*
 * Installs, loads and removes plugins, keeping them all in one registry map from which the exposed
 * flows are derived. Built-in plugins are created by reflection, and external ones are loaded from
 * per-id folders under the cache "plugins" directory through their own class loader. Both kinds
 * are added to the environment manager as providers and recorded in installedPluginsRegistry. A
 * job started at construction loads built-ins first, then external folders, and reload and
 * uninstall wait for it. A marketplace update is downloaded, the current folder is backed up, the
 * old plugin is uninstalled, and the new one is unzipped and loaded; if that throws, the backup is
 * restored and reloaded.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.PluginOrganization
import com.jetbrains.toolbox.gateway.fusId
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager

import java.util.ServiceLoader
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

import com.jetbrains.toolbox.gateway.pluginManagement.InstalledBuiltinPlugin
import com.jetbrains.toolbox.gateway.pluginManagement.InstalledGatewayPlugin

/**
 * Besides the registry, the class tracks live state only in its coroutine scope and initial-load
 * job; what is installed lives in installedPluginsRegistry and in the folders under the cache
 * location.
 */
@VisibleForTesting
internal class PluginManagerImpl(
  private val environmentManager: DevEnvironmentManager,
  private val fileSystem: FileSystem,
  private val wrapperFactory: JavaPluginApiWrapperFactory,
  private val wellKnownPaths: WellKnownPaths,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
  private val pluginApiClassLoader: ClassLoader,
  private val marketplacePluginFetcher: MarketplacePluginFetcher,
  private val marketplaceProgressUtil: MarketplaceProgressUtil,
  outerScope: CoroutineScope,
  private val imageManager: ImageManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: I18n,
  private val installedPluginsRegistry: InstalledPluginsRegistry,
  private val marketplacePluginsProvider: MarketplacePluginsProvider
) : ApplicationsRefreshStep, PluginManager {
  companion object {
    /**
     * Builds <cache>/pluginDescriptions/<sanitized id>/plugin-description.json; being in the
     * companion, it can be computed from WellKnownPaths alone, without a manager instance.
     */
    fun getPluginDescriptionCacheLocation(paths: WellKnownPaths, pluginId: PluginId): Path {
      return paths.toolboxCacheLocation
        .resolve("pluginDescriptions")
        .resolve(pluginId.value.sanitizeDirName())
        .resolve("plugin-description.json")
    }
  }

  /**
   * Each external plugin sits in a subfolder named exactly after its id value; loadExternalPlugins
   * turns folder names back into PluginIds, and uninstall, reload and unzipPlugin resolve the same
   * path.
   */
  private val pluginsFolder = wellKnownPaths.toolboxCacheLocation.resolve("plugins")
  /**
   * Backups are named <id>-<incoming update version>, so retrying the same update deletes and
   * rewrites the same backup folder.
   */
  private val backupFolder = wellKnownPaths.toolboxCacheLocation.resolve("backup-plugins")

  /**
   * The SupervisorJob is a child of the outer job, so cancelling the outer scope cancels plugin
   * work, while one failing child, such as a snackbar retry, doesn't cancel the others; uncaught
   * errors are only logged.
   */
  private val scope =
    CoroutineScope(SupervisorJob(outerScope.coroutineContext[Job]) + Dispatchers.IO + CoroutineName("PluginManager") + CoroutineExceptionHandler { _, throwable ->
      Logger.error(throwable)
    })

  /**
   * Every load, install and uninstall path changes state through installedPluginsRegistry.update,
   * and the flows below combine this map.
   */
  override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = installedPluginsRegistry.plugins

  /**
   * Delegated property: each read is forwarded to marketplaceProgressUtil rather than stored here.
   */
  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> by marketplaceProgressUtil::installationProgress

  /**
   * Shared by extension.json parsing and the description cache; ignoreUnknownKeys lets files with
   * extra fields still decode.
   */
  private val extensionJsonJsonParser = Json { ignoreUnknownKeys = true }

  override val isLoading: StateFlow<Boolean> by lazy {
    marketplacePluginsProvider.isLoading
  }

  /**
   * Declared before initialPluginLoadingJob, so it is set before the job that reads it starts; the
   * list is fixed for the life of this manager.
   */
  val availableBuiltInPlugins = BuiltinPlugins.available()

  /**
   * Runs on Dispatchers.IO as soon as the object is built, possibly before the constructor ends;
   * awaitInitialLoading joins it, so reload and uninstall only see a fully loaded registry.
   */
  private val initialPluginLoadingJob = scope.launch {
    loadInternalPlugins()
    loadExternalPlugins()
  }

  init {
    // The scheduled task reads the registry snapshot at the time it runs, not at registration.
    statisticsManager.scheduleStateCollectionTask { reportCurrentPlugins() }
  }

  /**
   * An update survives only when the same id is installed with a strictly lower version; updates
   * for plugins that aren't installed are dropped, and a null list counts as empty. E.g. installed
   * 1.2 with update 1.3 passes, installed 1.3 with update 1.3 does not.
   */
  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> by lazy {
    combine(marketplacePluginsProvider.pluginUpdates.subscribe(), alreadyInstalledPlugins) { updates, installed ->
      updates.orEmpty().filter { update ->
        installed[update.xmlId]?.let { inst -> inst.version < BuildNumber(update.version) } ?: false
      }
    }
  }

  /**
   * Both sources are filtered against the installed map, so a plugin leaves this list as soon as
   * it is registered; built-ins come first in the result.
   */
  override val availablePluginsForInstallation: Flow<List<AvailablePlugin>> by lazy {
    combine(
      alreadyInstalledPlugins,
      marketplacePluginsProvider.availablePlugins.subscribe()
    ) { installedPluginsPlugins, availableMarketplacePlugins ->
      val availableBuiltInPlugins =
        availableBuiltInPlugins.filterNot { builtin ->
          installedPluginsPlugins.containsKey(builtin.xmlId)
        }
      // A null marketplace value yields just the uninstalled built-ins.
      val availableMarketplacePlugins = if (availableMarketplacePlugins == null) {
        emptyList()
      } else {
        availableMarketplacePlugins.filterNot { available ->
          installedPluginsPlugins.containsKey(available.xmlId)
        }
      }

      availableBuiltInPlugins + availableMarketplacePlugins
    }
  }

  override val refreshStepId = ApplicationsRefreshStepId.MARKETPLACE_PLUGINS

  /**
   * Blocks the calling thread until the provider gives its current value; loadExternalPlugins
   * reaches it only through a lazy delegate, so it runs only when some description isn't cached.
   */
  override fun currentAvailablePluginsForInstallation(): List<MarketplacePlugin> {
    return runBlocking {
      marketplacePluginsProvider.availablePlugins.getCurrentValue()
    }
  }

  /**
   * Reports the ids of the current registry snapshot, each mapped through fusId.
   */
  private fun reportCurrentPlugins() {
    statisticsManager.logger.logVararg(Fus.States.Plugins.installedPlugins) {
      pluginIds = alreadyInstalledPlugins.value.keys.map { it.fusId }
    }
  }

  /**
   * Plain snapshot lookup; before initial loading finishes it may return null for a plugin that
   * will be loaded later.
   */
  override fun get(id: PluginId): InstalledPlugin? {
    return alreadyInstalledPlugins.value[id]
  }

  override suspend fun awaitInitialLoading() {
    initialPluginLoadingJob.join()
  }

  /**
   * Returns true only when the new version was put in place; it returns false if that exact
   * version is already installed, on cancellation, or on any other failure, after scheduling an
   * error snackbar.
   */
  suspend fun installUpdate(marketplacePlugin: MarketplacePlugin?, update: MarketplacePluginUpdate): Boolean {
    // Matches id and exact version; a different installed version doesn't stop the install, which
    // then replaces it.
    val anyInstalled =
      alreadyInstalledPlugins.value.any { (_, p) -> p.xmlId == update.xmlId && p.version == BuildNumber(update.version) }
    if (anyInstalled) {
      Logger.info("Plugins is already installed: ${update.xmlId.value}")
      return false
    }

    Logger.info("Installing plugin: update-id=${update.id}, plugin-xmlid: ${update.xmlId}")
    try {
      marketplaceProgressUtil.withPluginProgress(update.xmlId, ProgressType.INSTALL) { progress ->
        val p = marketplacePluginFetcher.downloadPlugin(marketplacePluginsProvider.marketplaceInstance.value, update, progress)

        // After the download, progress switches to an indeterminate extraction phase.
        progress.reset(Progress.ProgressType.INDETERMINATE, 1, trl("Extracting…"), false)
        val targetFolder = pluginsFolder.resolve(update.xmlId.value)
        val currentBackupFolder =
          backupFolder.resolve(update.xmlId.value + "-" + update.version)

        // A failed backup is only logged and the install goes on, so the restore branch below may
        // find no backup to copy.
        try {
          if (fileSystem.exists(targetFolder)) {
            fileSystem.deleteRecursively(currentBackupFolder)
            fileSystem.copyRecursively(targetFolder, currentBackupFolder)
          }
        } catch (e: Exception) {
          Logger.warn(e, "Failed to backup plugin ${update.xmlId.value}")
        }

        try {
          // uninstall first awaits the initial loading job, then removes the provider, registry
          // entry and folder, so the unzip below starts from nothing.
          uninstall(update.xmlId)

          val pluginFolder = unzipPlugin(p, update.xmlId)
          progress.update(trl("Loading…"))
          // loadExternalPlugin reports most load problems by returning null instead of throwing;
          // only thrown exceptions reach the restore branch.
          loadExternalPlugin(pluginFolder, update.xmlId, marketplacePlugin?.description)
          statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginInstalled) {
            pluginId = update.xmlId.fusId
          }
        } catch (e: Exception) {
          // The target folder is replaced by the backup and loaded again, then the original
          // exception is rethrown to the outer handler; with no backup, whatever is left in the
          // target folder is loaded.
          Logger.warn("Failed to install plugin ${update.xmlId.value}, will try to back up old plugin and restore it")
          if (fileSystem.exists(currentBackupFolder)) {
            fileSystem.deleteRecursively(targetFolder)
            fileSystem.copyRecursively(currentBackupFolder, targetFolder)
          }
          loadExternalPlugin(targetFolder, update.xmlId, marketplacePlugin?.description)

          throw e
        }
      }
    } catch (e: CancellationException) {
      // Caught before the generic handler, so a cancelled install returns false without an error
      // snackbar.
      return false
    } catch (e: Exception) {
      Logger.error(e, "Failed to install plugin ${update.xmlId.value}")
      // The snackbar runs in the manager scope, so this call returns false at once; the primary
      // action reruns the whole installUpdate, and that result is discarded.
      scope.launch {
        // Throttling is recognised only by the text download-throttled in the exception message;
        // it changes the title, while the description stays the same.
        val wouldThrottleUpdate =
            e.message?.contains("download-throttled") == true

        val result = snackbarManager.showSnackbar(
          SnackbarInfo(
            if (wouldThrottleUpdate) i18n.pgettext(
              "snackbar.throttled",
              "Can’t download plugin due to rate limiting. Try again later."
            ) else i18n.pgettext("snackbar", "There was a problem with the request"),
            i18n.pgettext(
              "snackbar.description",
              "An error occurred on the server or the server is overwhelmed with requests. Try again later. "
            ),
            actionButtonText = i18n.pgettext("action", "Try again"),
          )
        )
        if (result == SnackbarResult.PrimaryAction) installUpdate(marketplacePlugin, update)
      }
      return false
    }

    // The description is cached only after a successful install, so later startups can read it
    // without asking the marketplace.
    if (marketplacePlugin != null) {
      cachePluginDescription(marketplacePlugin.xmlId, marketplacePlugin.description)
    }
    return true
  }

  /**
   * Fetches updates for this one id; zero or several results both count as not found, and the
   * method returns after a warning.
   */
  suspend fun install(plugin: MarketplacePlugin) {
    val update =
      marketplacePluginFetcher.fetchUpdates(marketplacePluginsProvider.marketplaceInstance.value, listOf(plugin.xmlId)).updates.singleOrNull()

    if (update == null) {
      Logger.warn { "Can't find update for $plugin" }
      return
    }

    installUpdate(plugin, update.toUpdate())
  }

  /**
   * Three outcomes: an installed id returns at once, a built-in is created in-process by
   * reflection, and anything else is looked up in the marketplace list, throwing
   * IllegalArgumentException if it is absent there too.
   */
  override suspend fun install(pluginXmlId: PluginId) {
    if (alreadyInstalledPlugins.value[pluginXmlId] != null) {
      Logger.info("Plugin $pluginXmlId is already installed")
      return
    }

    val builtin = availableBuiltInPlugins.firstOrNull { it.xmlId == pluginXmlId }
    if (builtin != null) {
      Logger.info("Installing plugin $pluginXmlId from built-in plugins")
      // The entrypoint class needs an accessible no-arg constructor and must implement
      // RemoteDevExtension; otherwise reflection or the cast throws to the caller.
      val extensionClass = Class.forName(builtin.entrypoint)
      val ext = extensionClass.getDeclaredConstructor().newInstance() as RemoteDevExtension
      val extensionJson = builtin.toExtensionJson()
      // A built-in uses the loader that loaded its entrypoint class, not a separate URL loader;
      // the !! below asserts it is non-null.
      val pluginClassLoader = extensionClass.classLoader
      // A null wrapper ends the install silently: nothing is added to the environment, the
      // registry or the settings.
      val provider = wrapperFactory.wrap(pluginXmlId.id, ext, extensionJson, pluginClassLoader!!) ?: return
      environmentManager.addProvider(provider)
      installedPluginsRegistry.update {
        it + (pluginXmlId to InstalledBuiltinPlugin(extensionJson, builtin.description, builtin.icon))
      }
      // Removing the id from disabledProviders lets loadInternalPlugins pick it up on the next
      // start; uninstall adds it back.
      settingsManager.updateSettings {
        it.copy(disabledProviders = it.disabledProviders - pluginXmlId.value)
      }
      return
    }

    Logger.info("Plugin $pluginXmlId is not found among built-in plugins. Going to try to install it from marketplace")
    val availablePlugin = marketplacePluginsProvider.availablePlugins.getCurrentValue().firstOrNull { it.xmlId == pluginXmlId }
                          ?: throw IllegalArgumentException("Plugin $pluginXmlId is not found among built-in or marketplace plugins")
    install(availablePlugin)
  }

  override suspend fun install(directory: Path) {
    // Loads the folder in place, without copying it into pluginsFolder and with no expected id, so
    // any id in its extension.json is accepted.
    if (!Build.allowUnsignedPlugins) {
      throw UnsupportedOperationException("Installing unsigned plugins is disabled")
    }

    loadExternalPlugin(directory, null, null)
  }

  /**
   * Removes the provider whose id equals the plugin's xmlId, then closes the plugin; close errors
   * other than cancellation are logged and swallowed. The registry entry is left for the caller to
   * change.
   */
  private fun unloadPlugin(plugin: InstalledPlugin) {
    Logger.info("Unloading plugin with ${plugin.readable}")
    val provider = environmentManager.providers.value.firstOrNull { it.id.id == plugin.xmlId.value }
    if (provider == null) {
      Logger.warn { "No provider found for $plugin" }
    } else {
      environmentManager.removeProvider(provider)
    }

    try {
      plugin.close()
    } catch (c: CancellationException) {
      throw c
    } catch (t: Throwable) {
      Logger.error(t)
    }
  }

  /**
   * Only installed, non-built-in plugins with a pending entry in availablePluginUpdates get
   * updated; the marketplace plugin may be null, in which case installUpdate caches no
   * description.
   */
  override suspend fun update(pluginXmlId: PluginId) {
    val plugin = alreadyInstalledPlugins.value[pluginXmlId]
    if (plugin == null) {
      Logger.error("Plugin $pluginXmlId is not installed, however someone tried to update it")
      return
    }
    if (plugin.builtin) {
      Logger.error("Plugin $pluginXmlId is built-in, however someone tried to update it")
      return
    }
    val marketplacePlugin = marketplacePluginsProvider.availablePlugins.getCurrentValue().firstOrNull { it.xmlId == pluginXmlId }
    // first() takes the current combined list, which already holds only strictly newer versions.
    val update = availablePluginUpdates.first().firstOrNull { it.xmlId == pluginXmlId }
    if (update == null) {
      Logger.warn("Plugin $pluginXmlId don't have an update available, however someone tried to update it")
      return
    }
    installUpdate(marketplacePlugin, update)
  }

  /**
   * Unloads before loading, so the old provider is removed before a new one with the same id is
   * added; a missing folder or a null load result then throws.
   */
  override suspend fun reload(id: PluginId) {
    awaitInitialLoading()
    val plugin = alreadyInstalledPlugins.value[id]
                 ?: throw IllegalArgumentException("Plugin $id not installed")
    if (plugin.builtin) {
      // require(false) always throws IllegalArgumentException here, rejecting built-ins.
      require(false) { "Only external plugins can be reloaded" }
    }
    Logger.info("Reloading plugin: $id")
    unloadPlugin(plugin)

    val pluginFolder = pluginsFolder.resolve(id.value)
    if (!fileSystem.exists(pluginFolder)) {
      error("Plugin directory not found: $pluginFolder")
    }
    val loadedPlugin = loadExternalPlugin(pluginFolder, id, plugin.description)
    checkNotNull(loadedPlugin) { "Failed to reload plugin from $pluginFolder" }
    Logger.info("Plugin reloaded successfully: $id")
  }

  /**
   * Built-ins are only added to disabledProviders, while external plugins also lose their folder;
   * both lose their registry entry. A failed delete is logged, not thrown, so the uninstall
   * counter is still sent.
   */
  override suspend fun uninstall(id: PluginId) {
    awaitInitialLoading()
    val plugin = alreadyInstalledPlugins.value[id]
    if (plugin == null) {
      Logger.warn("Plugin $id is not installed, but someone tried to uninstall it")
      return
    }

    unloadPlugin(plugin)

    val builtin = availableBuiltInPlugins.any { it.xmlId == id }
    if (builtin) {
      settingsManager.updateSettings {
        it.copy(disabledProviders = it.disabledProviders + id.value)
      }
    }
    installedPluginsRegistry.update { it - id }

    if (!builtin) {
      val pluginPath = pluginsFolder.resolve(id.value)
      try {
        fileSystem.deleteRecursively(pluginPath)
        Logger.info { "Deleted plugin folder: $pluginPath" }
      } catch (e: Exception) {
        Logger.error(e, "Can't delete plugin folder: $pluginPath")
      }
    }

    statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginUninstalled) {
      pluginId = id.fusId
    }
  }

  /**
   * Always unzips into an empty folder: an existing one is deleted first, and delete or unzip
   * errors are logged and rethrown so installUpdate can restore the backup.
   */
  private fun unzipPlugin(zip: Path, xmlId: PluginId): Path {
    val targetFolder = pluginsFolder.resolve(xmlId.value)
    if (fileSystem.exists(targetFolder)) {
      Logger.info("Folder $targetFolder already exists, deleting...")
      try {
        fileSystem.deleteRecursively(targetFolder)
      } catch (e: Exception) {
        Logger.error(e, "Can't delete unzip plugin folder: $targetFolder")
        throw e
      }
    }
    try {
      fileSystem.createDirectories(targetFolder)
      val unzip = unzip(fileSystem, zip, targetFolder)
      Logger.debug { "Unzip plugin from $zip into $targetFolder, the whole set of files: $unzip" }
      return targetFolder
    } catch (e: Exception) {
      Logger.error(e, "Can't unzip plugin from $zip into $targetFolder")
      throw e
    }
  }

  /**
   * Skips built-ins listed in disabledProviders; every other id goes through install, which takes
   * the reflection branch because the id is in availableBuiltInPlugins.
   */
  private suspend fun loadInternalPlugins() {
    availableBuiltInPlugins.map { it.xmlId }.filterNot {
      settingsManager.settings.value.disabledProviders.contains(it.value)
    }.forEach {
      install(it)
    }
  }

  private suspend fun loadExternalPlugins() {
    // Only direct subdirectories count, and a missing plugins folder gives an empty list; each
    // folder name becomes the expected plugin id.
    val pluginFolders = fileSystem.listOrNull(pluginsFolder)?.filter { fileSystem.metadata(it).isDirectory } ?: emptyList()
    if (pluginFolders.isEmpty()) {
      Logger.info("loadExternalPlugins: No external plugins found")
      return
    }

    // Marketplace plugins are only requested when a description is not cached
    val availablePlugins by lazy { currentAvailablePluginsForInstallation() }

    var loadedAny = false
    for (p in pluginFolders) {
      // A cached plugin description takes precedence over the marketplace one
      // If there is no cached description and marketplace doesn't know the plugin -- leave the `description` null
      val pluginId = PluginId(p.name)
      val description = getCachedPluginDescription(pluginId)?.also {
        Logger.info("Found cached plugin description for plugin: ${p.name}")
      } ?: availablePlugins.firstOrNull { it.xmlId.value == p.name }?.description?.also {
        Logger.info("Fetched plugin description for plugin: ${p.name} from marketplace")
        // A description found in the marketplace is written to the cache at once, so each plugin
        // is looked up there only until it has a cache entry.
        cachePluginDescription(pluginId, it)
      }
      if (loadExternalPlugin(p, pluginId, description) != null) {
        loadedAny = true
      }
    }

    // Cached updates are dropped only when at least one external plugin loaded, since the update
    // list is filtered against installed plugins.
    if (loadedAny) {
      Logger.debug("At least one plugin is loaded. Going to trigger updates check")
      marketplacePluginsProvider.pluginUpdates.invalidateCaches()
    }
  }

  /**
   * Returns null after logging on every handled failure: missing or unreadable extension.json, API
   * version out of range, id mismatch, no service implementation, a null wrapper, or an exception
   * while loading. On success the provider and the registry entry are both added.
   */
  private suspend fun loadExternalPlugin(folder: Path, expectedPluginId: PluginId?, pluginDescription: PluginDescription?): InstalledGatewayPlugin? {
    Logger.info("Loading plugin folder $folder")
    val extensionJson = folder.resolve("extension.json")
    if (!fileSystem.exists(extensionJson)) {
      Logger.warn("Can't find extension.json in $folder, it's a broken plugin, skip loading")
      return null
    }

    val ext = try {
      val contents = fileSystem.read(extensionJson) { readUtf8() }
      extensionJsonJsonParser.decodeFromString<ExtensionJson>(contents)
    } catch (c: Exception) {
      Logger.warn(c, "Can't read $extensionJson")
      return null
    }

    // Both bounds are inclusive: an apiVersion equal to either limit is accepted.
    if (ext.apiVersion < minimumCompatibleVersion || ext.apiVersion > maximumCompatibleVersion) {
      var line = "Incompatible API version ${ext.apiVersion} in $extensionJson; "
      line += "Acceptable range: $minimumCompatibleVersion-$maximumCompatibleVersion. "
      line += "Plugin ${ext.id} will be ignored."
      Logger.error(line)
      return null
    }

    // The expected id comes from the folder name or from the update being installed; null, as for
    // directory installs, skips the check.
    if (expectedPluginId != null && ext.id != expectedPluginId) {
      Logger.error { "Plugin id does not match between extension.json and marketplace: ${ext.id} vs $expectedPluginId" }
      return null
    }

    val icon = loadExternalPluginIcons(folder)

    try {
      // Only .jar files directly in the folder go on the class path; jars in nested directories
      // are not picked up.
      val jars = fileSystem.listOrNull(folder)?.filter { it.name.endsWith(".jar") } ?: emptyList()
      val urls = jars.map { it.toNioPath().toUri().toURL() }
      val pluginClassLoader = urlClassLoader(urls.toTypedArray(), pluginApiClassLoader, fileSystem)

      // Only the first RemoteDevExtension service found is used; a folder with none makes first()
      // throw, which is handled by closing the loader and returning null.
      val loader = ServiceLoader.load(RemoteDevExtension::class.java, pluginClassLoader)
      Logger.debug { "Loading gateway extensions..." }
      val gwe = try {
        loader.first()
      } catch (t: Throwable) {
        Logger.error(t, "Cannot load plugin $folder")
        (pluginClassLoader as? AutoCloseable)?.close()
        return null
      }
      Logger.debug { "Loading gateway extension $gwe" }
      val provider = wrapperFactory.wrap(ext.id.id, gwe, ext, pluginClassLoader) ?: run {
        (pluginClassLoader as? AutoCloseable)?.close()
        return null
      }
      Logger.debug { "Adding ${provider::class.java.simpleName} extension..." }

      // If there is no description yet, create a meager one based on the info we get from extension.json file
      val description = pluginDescription ?: run {
        // The fallback fills only name, description and vendor from extension.json; the other
        // fields are left empty or null.
        Logger.info("Falling back to plugin description from extension.json")
        PluginDescription(
          ext.meta.readableName,
          ext.meta.description,
          PluginOrganization(ext.meta.vendor, null),
          emptyList(),
          null
        )
      }
      val installedPlugin = InstalledGatewayPlugin(ext, description, provider, pluginClassLoader, icon)
      environmentManager.addProvider(installedPlugin.remoteProvider)
      // Adding to the map replaces any earlier entry under the same key, which reload and update
      // rely on.
      installedPluginsRegistry.update { it + (installedPlugin.xmlId to installedPlugin) }
      return installedPlugin
    } catch (e: Exception) {
      Logger.warn(e, "Can't unpack or load extension")
      return null
    }
  }

  /**
   * Light icon is pluginIcon_light.svg, else pluginIcon.svg; dark is pluginIcon_dark.svg, else
   * pluginIcon.svg. E.g. with only pluginIcon.svg both ids are that file; with
   * pluginIcon_light.svg and pluginIcon.svg, dark falls back to pluginIcon.svg.
   */
  private suspend fun loadExternalPluginIcons(folder: Path): Image? {
    // Missing files give null instead of an error; existing ones are converted by imageManager.
    suspend fun readImage(imageName: String): ImageId? {
      val imagePath = folder.resolve(imageName)
      return if (fileSystem.exists(imagePath)) {
        imageManager.convert(imagePath, false)
      } else {
        null
      }
    }

    var lightIconId = readImage("pluginIcon_light.svg")
    var pluginIconId: ImageId? = null
    if (lightIconId == null) {
      lightIconId = readImage("pluginIcon.svg").also { pluginIconId = it }
    }
    val darkIconId = readImage("pluginIcon_dark.svg")

    if (darkIconId != null) {
      return image(lightIconId, darkIconId)
    }

    if (pluginIconId != null) {
      return image(lightIconId, pluginIconId)
    }

    return image(lightIconId, readImage("pluginIcon.svg"))
  }

  /**
   * Only user requests and config changes drop both marketplace caches; every other reason does
   * nothing and still reports success. Cancellation is rethrown, and other errors are logged, then
   * returned as Result.failure.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> = try {
    Logger.info("Refreshing marketplace plugins: $reason")
    try {
      when (reason) {
        is ModelUpdateReason.USER_REQUEST,
        ModelUpdateReason.CONFIG_CHANGED -> {
          marketplacePluginsProvider.pluginUpdates.invalidateCaches()
          marketplacePluginsProvider.availablePlugins.invalidateCaches()
        }

        ModelUpdateReason.WINDOW_SHOWN,
        ModelUpdateReason.SCHEDULED_UPDATE,
        ModelUpdateReason.LOGGED_IN,
        ModelUpdateReason.CHANNEL_SETTINGS_UPDATED,
        ModelUpdateReason.LOCAL_FEED_UPDATED,
        ModelUpdateReason.REMOTE_FEED_UPDATED -> {
        }
      }
    } catch (e: Exception) {
      Logger.warn(e, "Can't refresh marketplace plugins")

      throw e
    }
    Result.success(Unit)
  } catch (c: CancellationException) {
    throw c
  } catch (t: Throwable) {
    Result.failure(t)
  }

  /**
   * A missing file or any read or decode error yields null, so loadExternalPlugins falls back to
   * marketplace data; a JSON null also decodes to null.
   */
  private fun getCachedPluginDescription(pluginId: PluginId): PluginDescription? {
    val location = getPluginDescriptionCacheLocation(wellKnownPaths, pluginId)
    Logger.info("Trying to get cached plugin description from: $location")

    return try {
      if (!fileSystem.exists(location)) return null

      val contents = fileSystem.read(location) { readUtf8() }
      extensionJsonJsonParser.decodeFromString<PluginDescription?>(contents)
    } catch (e: Exception) {
      Logger.warn(e, "Couldn't get cached plugin description for plugin $pluginId")

      null
    }
  }

  /**
   * Deletes the old file, then writes with mustCreate, so the entry is replaced rather than
   * appended; failures are only logged.
   */
  private fun cachePluginDescription(pluginId: PluginId, description: PluginDescription) {
    val location = getPluginDescriptionCacheLocation(wellKnownPaths, pluginId)

    try {
      location.parent?.let { fileSystem.createDirectories(it, false) }
      fileSystem.delete(location, false)
      fileSystem.write(location, mustCreate = true) {
        writeString(extensionJsonJsonParser.encodeToString(description), Charsets.UTF_8)
      }
    } catch (e: Exception) {
      Logger.warn(e, "Couldn't cache plugin description for plugin ${pluginId.value}")
    }
  }
}
