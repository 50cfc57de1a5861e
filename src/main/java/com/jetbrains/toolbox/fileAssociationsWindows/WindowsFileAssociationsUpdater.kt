/*
 * Keeps Windows "Open With" app registrations and file-extension handlers in step with the locally
 * installed applications. The class receives install, uninstall, change and refresh callbacks, and
 * from its init block it also reacts to new remote feeds and to flips of the
 * createFileAssociations setting. Each path builds a friendly name and lazy lambdas that look up
 * extensions and the Open With flag in the remote feed. It then hands these to the companion's
 * extension functions on WindowsAssociations. Those functions prefer values already on the local
 * feed item and call the lambdas only when those values are null. The "ensure" path checks the
 * current registration first and registers or deregisters only on a mismatch.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.getPathUnderRootDirectory
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import okio.Path
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

/**
 * The coroutineContext passed in is the scope for the two collectors launched in init, so
 * cancelling that context stops both background re-checks.
 */
class WindowsFileAssociationsUpdater(
  private val channelSettings: ChannelSettingsManagerBase,
  private val historyHolder: LocalApplicationsHistoryHolder,
  private val remotes: RemoteApplicationsAccess,
  private val locals: LocalFeedItemsProvider,
  private val windowsAssociations: WindowsAssociations,
  private val settingsManager: SettingsManager,
  override val coroutineContext: CoroutineContext,
) : ApplicationHandler, CoroutineScope {

  /**
   * Both collectors start as soon as the object is constructed, so every dependency must already
   * be usable at that point.
   */
  init {
    launch {
      // filterNotNull skips the state before a feed is loaded; collectLatest cancels a pass still
      // in progress when a newer feed arrives, so only the newest feed finishes its pass.
      remotes.remoteFeed.filterNotNull().collectLatest { ensureExtensionsFromFeedForLfisWithoutKnownExtensions(it) }
    }

    launch {
      // Only the createFileAssociations flag is extracted, and distinctUntilChanged drops repeated
      // values, so editing unrelated settings does not trigger a full re-check of every installed
      // app.
      settingsManager.settings.map { settings -> settings.tools.createFileAssociations }
        .distinctUntilChanged()
        .collectLatest { ensureExtensionRegistrationMatchesSettings(it) }
    }
  }

  override val name: String = "Windows File Associations Updater"

  /**
   * The setting is read at call time rather than captured, and the feed lambdas run only if the
   * item's own feed item has no extensions or no Open With flag.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    val createFileAssociations = settingsManager.settings.value.tools.createFileAssociations
    val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
    windowsAssociations.registerAppAndAssociations(
      createFileAssociationsFromSettings = createFileAssociations,
      item = item,
      friendlyAppName = friendlyAppName,
      extensionsFromFeed = { extractExtensionsFromFeed(item) },
      addToOpenWithFromFeed = { extractOpenWithFromFeed(item) }
    )
  }

  /**
   * Deregistration ignores the createFileAssociations setting, so an uninstalled app's entries are
   * removed even when associations are currently disabled.
   */
  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    windowsAssociations.deregisterAppAndAssociations(item) { extractExtensionsFromFeed(item) }
  }

  /**
   * The extension lambdas are built for the current item only; the companion's change logic uses
   * them for both the previous and the current item.
   */
  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    val createFileAssociations = settingsManager.settings.value.tools.createFileAssociations
    val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
    windowsAssociations.changeAppAndAssociations(
      createFileAssociationsFromSettings = createFileAssociations,
      previous = previous,
      current = item,
      currentFriendlyAppName = friendlyAppName,
      extensionsFromFeed = { extractExtensionsFromFeed(item) },
      addToOpenWithFromFeed = { extractOpenWithFromFeed(item) }
    )
  }

  /**
   * Unlike install, refresh checks the existing registration first and writes to the registry only
   * when the check reports a mismatch.
   */
  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val createFileAssociations = settingsManager.settings.value.tools.createFileAssociations
    val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
    windowsAssociations.ensureAppAndAssociationsRegistered(
      createFileAssociationsFromSettings = createFileAssociations,
      item = item,
      friendlyAppName = friendlyAppName,
      extensionsFromFeed = { extractExtensionsFromFeed(item) },
      addToOpenWithFromFeed = { extractOpenWithFromFeed(item) }
    )
  }

  /**
   * A custom name from channel settings wins; otherwise the name and version are joined with a
   * space. For example, name "Foo" and version "1.2" give "Foo 1.2".
   */
  private suspend fun generateFriendlyAppNameForOpenWith(item: LocalFeedItem): String {
    return channelSettings.loadChannelSettings(item)?.customName ?: "${item.feedItem.name} ${item.feedItem.version}"
  }

  /**
   * Returns the first match in iteration order, and only items whose extension set is non-null and
   * non-empty qualify. For example, a same-build entry with an empty set is skipped, and the
   * fallback may then pick a different build of the same application type.
   */
  private fun findRfiWithCurrentExtensions(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem): RemoteFeedItem? {
    // Prefer an item with the same build, application type, package type and OS; otherwise any item of the same application type
    return rfis.find {
      it.build == lastRfi.build &&
      it.applicationType == lastRfi.applicationType &&
      it.`package`.type == lastRfi.`package`.type &&
      it.`package`.os == lastRfi.`package`.os &&
      it.fileExtensions?.isNotEmpty() == true
    }
           ?: rfis.find {
             it.applicationType == lastRfi.applicationType &&
             it.fileExtensions?.isNotEmpty() == true
           }
  }

  /**
   * The default argument is evaluated each time the function is called, so a lambda that omits
   * rfis reads whatever feed is current when it runs. A missing feed or a missing match gives an
   * empty set.
   */
  private fun extractExtensionsFromFeed(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value?.feedItems.orEmpty()): Set<String> {
    return extractExtensionsFromFeedOrNull(item, rfis) ?: setOf()
  }

  /**
   * A null result means only "no matching feed item": any match found already has a non-empty
   * extension set, so fileExtensions is non-null here.
   */
  private fun extractExtensionsFromFeedOrNull(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem>): Set<String>? {
    val currentRfi = findRfiWithCurrentExtensions(rfis, item.feedItem)
    if (currentRfi == null) {
      Logger.debug { "Can't find a current remote feed item for $item, so can't actualize extensions (if needed)" }
      return null
    }
    return currentRfi.fileExtensions
  }

  /**
   * Here any non-null addToOpenWith qualifies, including false, so an explicit "do not add" in the
   * feed is found and respected.
   */
  private fun findRfiWithCurrentOpenWith(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem): RemoteFeedItem? {
    // Prefer an item with the same build, application type, package type and OS; otherwise any item of the same application type
    return rfis.find {
      it.build == lastRfi.build &&
      it.applicationType == lastRfi.applicationType &&
      it.`package`.type == lastRfi.`package`.type &&
      it.`package`.os == lastRfi.`package`.os && it.addToOpenWith != null
    }
           ?: rfis.find {
             it.applicationType == lastRfi.applicationType && it.addToOpenWith != null
           }
  }

  private fun extractOpenWithFromFeed(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value?.feedItems.orEmpty()): Boolean {
    // When nothing matches, true is returned, so the app is added to Open With by default.
    return extractOpenWithFromFeedOrNull(item, rfis) ?: true // signals the default behavior
  }

  /**
   * As with extensions, null means only that no feed item matched, because the finder requires
   * addToOpenWith to be non-null.
   */
  private fun extractOpenWithFromFeedOrNull(item: LocalFeedItem, rfis: Iterable<RemoteFeedItem>): Boolean? {
    val currentRfi = findRfiWithCurrentOpenWith(rfis, item.feedItem)
    if (currentRfi == null) {
      Logger.debug { "Can't find a current remote feed item for $item, so can't actualize Open With status properly (continuing as `addToOpenWith=true`)" }
      return null
    }
    return currentRfi.addToOpenWith
  }

  /**
   * Yields one item per channel: local items are grouped by channel, and that channel's history
   * picks the active one among them.
   */
  private fun calculateLatestLocalItems(): List<LocalFeedItem> {
    return locals.localItems.value.groupBy { it.channel }
      .map { historyHolder.getHistory(it.key).getActiveItem(it.value) }
  }

  /**
   * Only items whose local feed item lacks extensions depend on the feed, so the others are
   * skipped. The feed that triggered this pass is passed explicitly to the lambdas instead of
   * being read again from remotes.
   */
  private suspend fun ensureExtensionsFromFeedForLfisWithoutKnownExtensions(remoteFeed: RemoteFeed) {
    calculateLatestLocalItems()
      .filter { it.feedItem.fileExtensions == null }
      .forEach {
        // The setting is re-read for each item, so a flip during the loop affects the items that
        // follow.
        val createFileAssociations = settingsManager.settings.value.tools.createFileAssociations
        val friendlyAppName = generateFriendlyAppNameForOpenWith(it)
        windowsAssociations.ensureAppAndAssociationsRegistered(
          createFileAssociationsFromSettings = createFileAssociations,
          item = it,
          friendlyAppName = friendlyAppName,
          extensionsFromFeed = { extractExtensionsFromFeed(it, remoteFeed.feedItems) },
          addToOpenWithFromFeed = { extractOpenWithFromFeed(it, remoteFeed.feedItems) }
        )
      }
  }

  /**
   * The flag comes from the flow emission rather than settings.value, so this pass applies exactly
   * the value it is reacting to. The feed lambdas still read the current remote feed.
   */
  private suspend fun ensureExtensionRegistrationMatchesSettings(createFileAssociations: Boolean) {
    calculateLatestLocalItems().forEach {
      val friendlyAppName = generateFriendlyAppNameForOpenWith(it)
      windowsAssociations.ensureAppAndAssociationsRegistered(
        createFileAssociationsFromSettings = createFileAssociations,
        item = it,
        friendlyAppName = friendlyAppName,
        extensionsFromFeed = { extractExtensionsFromFeed(it) },
        addToOpenWithFromFeed = { extractOpenWithFromFeed(it) }
      )
    }
  }

  companion object {
    /**
     * A non-empty command is resolved under the install directory. Otherwise the directory must
     * contain exactly one file ending in ".exe": zero or several matches, or a listFiles result of
     * null (not a directory, or an I/O error), give null.
     */
    private fun calculateExePath(command: String, installDir: String): Path? {
      return if (command.isNotEmpty()) {
        getPathUnderRootDirectory(File(installDir), command).toOkioPath()
      }
      else {
        // without a command, use the only .exe file in the install dir, if there is exactly one
        val exe = File(installDir).listFiles { f -> f.name.endsWith(".exe") }?.singleOrNull()
        if (exe != null) exe.toOkioPath() else null
      }
    }

    /**
     * Unpacks the local item into plain values so the registration logic below stays independent
     * of LocalFeedItem.
     */
    private fun WindowsAssociations.registerAppAndAssociations(
      createFileAssociationsFromSettings: Boolean,
      item: LocalFeedItem,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      registerAppAndAssociations(
        createFileAssociationsFromSettings = createFileAssociationsFromSettings,
        progId = generateProgId(item),
        command = item.feedItem.`package`.command,
        installDir = item.installDir,
        existingAddToOpenWith = item.feedItem.addToOpenWith,
        existingFileExtensions = item.feedItem.fileExtensions,
        argsForOpenWith = item.feedItem.argsForOpenWith,
        friendlyAppName = friendlyAppName,
        extensionsFromFeed = extensionsFromFeed,
        addToOpenWithFromFeed = addToOpenWithFromFeed
      )
    }

    private fun WindowsAssociations.registerAppAndAssociations(
      createFileAssociationsFromSettings: Boolean,
      progId: String,
      command: String,
      installDir: String,
      existingAddToOpenWith: Boolean?,
      existingFileExtensions: Set<String>?,
      argsForOpenWith: List<String>?,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      // If the setting is off, the result is false and the feed is never consulted. If it is on,
      // an explicit local value decides; otherwise the feed lambda decides, and it falls back to
      // true.
      val addToOpenWith = createFileAssociationsFromSettings && (existingAddToOpenWith ?: addToOpenWithFromFeed())
      // Returning here removes nothing, so existing registrations stay in place; removing them is
      // left to deregistration or to the "ensure" path.
      if (!addToOpenWith) {
        Logger.info(
          "App (${installDir}) and its supported file extensions aren't registered because this app shouldn't open files" +
          " (settings: $createFileAssociationsFromSettings, from feed: ${existingAddToOpenWith == null})"
        )
        return
      }
      // The exe path is computed only after the flag check, so disabled apps never touch the file
      // system.
      val exePath = calculateExePath(command, installDir)
      if (exePath == null) {
        Logger.warn("Can't calculate exe path for '$installDir', skipping registering app and associations")
        return
      }
      // The app is registered before its extensions are linked to its progId, and the shell is
      // notified once after all extensions are linked.
      registerOpenableApp(progId, exePath, argsForOpenWith, friendlyAppName)
      // A local empty set counts as "no extensions", and the feed is not consulted; only null
      // falls back to the feed.
      val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
      fileExtensions.forEach { addAppToExtensionHandlers(progId, it) }
      notifyShellAboutChangedAssociations()
      Logger.info("App (${installDir}) and ${fileExtensions.size} file association(s) (from feed: ${existingFileExtensions == null}) are registered")
    }

    /**
     * CANNOT_CHECK and OK both make the "ensure" path do nothing.
     */
    private enum class CheckResult {
      OK, CANNOT_CHECK, REGISTRATION_NEEDED, DEREGISTRATION_NEEDED,
    }

    /**
     * Mirrors the decision logic of registerAppAndAssociations, but compares the registry state
     * instead of changing it.
     */
    private fun WindowsAssociations.checkRegistrationOfAppAndAssociations(
      createFileAssociationsFromSettings: Boolean,
      progId: String,
      command: String,
      installDir: String,
      existingAddToOpenWith: Boolean?,
      existingFileExtensions: Set<String>?,
      argsForOpenWith: List<String>?,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ): CheckResult {
      // Unlike registration, the exe path is resolved first, so an unresolvable path gives
      // CANNOT_CHECK even when deregistration would be expected.
      val exePath = calculateExePath(command, installDir)
      if (exePath == null) {
        Logger.warn("Can't calculate exe path for '$installDir' (+ '$command'), considering check not passed")
        return CheckResult.CANNOT_CHECK
      }
      val addToOpenWith = createFileAssociationsFromSettings && (existingAddToOpenWith ?: addToOpenWithFromFeed())
      // If associations should exist, the full registration is expected; otherwise none at all,
      // and any other check result counts as a mismatch.
      val expectedRegistration = if (addToOpenWith) OpenableAppRegistration.FULL else OpenableAppRegistration.NOT_REGISTERED_AT_ALL
      val failureResult = if (addToOpenWith) CheckResult.REGISTRATION_NEEDED else CheckResult.DEREGISTRATION_NEEDED
      if (checkOpenableApp(progId, exePath, argsForOpenWith, friendlyAppName) != expectedRegistration) return failureResult
      val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
      // The return inside the lambda exits the whole function at the first mismatching extension.
      // When disabled, every handler must report false; an empty extension set passes once the app
      // check passes.
      fileExtensions.forEach { checkExtensionHandler(progId, it).let { isCorrect -> if (isCorrect != addToOpenWith) return failureResult } }
      return CheckResult.OK
    }

    /**
     * Always deregisters the item's own progId and uses its local extensions when they are
     * present.
     */
    private fun WindowsAssociations.deregisterAppAndAssociations(item: LocalFeedItem, extensionsFromFeed: () -> Set<String>) {
      deregisterAppAndAssociations(
        progId = generateProgId(item),
        installDirForLogging = item.installDir,
        existingFileExtensions = item.feedItem.fileExtensions,
        extensionsFromFeed = extensionsFromFeed
      )
    }

    /**
     * Runs without consulting settings or the exe path, and notifies the shell even when the
     * extension list is empty.
     */
    fun WindowsAssociations.deregisterAppAndAssociations(
      progId: String,
      installDirForLogging: String,
      existingFileExtensions: Set<String>?,
      extensionsFromFeed: () -> Set<String>
    ) {
      deregisterOpenableApp(progId)
      // In the change path this lambda was built for the current item, so feed extensions are
      // resolved for the current item's feed entry.
      val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
      fileExtensions.forEach { removeAppFromExtensionHandlers(progId, it) }
      notifyShellAboutChangedAssociations()
      Logger.info("App (${installDirForLogging}) and ${fileExtensions.size} file association(s) (from feed: ${existingFileExtensions == null}) are deregistered")
    }

    /**
     * Derives both progIds from the two local items and passes only the current item's
     * registration details on.
     */
    private fun WindowsAssociations.changeAppAndAssociations(
      createFileAssociationsFromSettings: Boolean,
      previous: LocalFeedItem,
      current: LocalFeedItem,
      currentFriendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      changeAppAndAssociations(
        createFileAssociationsFromSettings = createFileAssociationsFromSettings,
        previousProgId = generateProgId(previous),
        previousInstallDir = previous.installDir,
        previousFileExtensions = previous.feedItem.fileExtensions,
        currentProgId = generateProgId(current),
        currentCommand = current.feedItem.`package`.command,
        currentInstallDir = current.installDir,
        currentAddToOpenWith = current.feedItem.addToOpenWith,
        currentFileExtensions = current.feedItem.fileExtensions,
        currentArgsForOpenWith = current.feedItem.argsForOpenWith,
        currentFriendlyAppName = currentFriendlyAppName,
        extensionsFromFeed = extensionsFromFeed,
        addToOpenWithFromFeed = addToOpenWithFromFeed
      )
    }

    /**
     * Deregistration runs first so that, when both progIds are equal, the fresh registration is
     * not undone afterwards; registration then applies the current setting as usual.
     */
    private fun WindowsAssociations.changeAppAndAssociations(
      createFileAssociationsFromSettings: Boolean,
      previousProgId: String,
      previousInstallDir: String,
      previousFileExtensions: Set<String>?,
      currentProgId: String,
      currentCommand: String,
      currentInstallDir: String,
      currentAddToOpenWith: Boolean?,
      currentFileExtensions: Set<String>?,
      currentArgsForOpenWith: List<String>?,
      currentFriendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      deregisterAppAndAssociations(
        progId = previousProgId,
        installDirForLogging = previousInstallDir,
        existingFileExtensions = previousFileExtensions,
        extensionsFromFeed = extensionsFromFeed
      )
      registerAppAndAssociations(
        createFileAssociationsFromSettings = createFileAssociationsFromSettings,
        progId = currentProgId,
        command = currentCommand,
        installDir = currentInstallDir,
        existingAddToOpenWith = currentAddToOpenWith,
        existingFileExtensions = currentFileExtensions,
        argsForOpenWith = currentArgsForOpenWith,
        friendlyAppName = currentFriendlyAppName,
        extensionsFromFeed = extensionsFromFeed,
        addToOpenWithFromFeed = addToOpenWithFromFeed
      )
    }

    /**
     * Unpacks the local item the same way as the register wrapper above, so check and repair see
     * identical inputs.
     */
    private fun WindowsAssociations.ensureAppAndAssociationsRegistered(
      createFileAssociationsFromSettings: Boolean,
      item: LocalFeedItem,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      ensureAppAndAssociationsRegistered(
        createFileAssociationsFromSettings = createFileAssociationsFromSettings,
        progId = generateProgId(item),
        command = item.feedItem.`package`.command,
        installDir = item.installDir,
        existingAddToOpenWith = item.feedItem.addToOpenWith,
        existingFileExtensions = item.feedItem.fileExtensions,
        argsForOpenWith = item.feedItem.argsForOpenWith,
        friendlyAppName = friendlyAppName,
        extensionsFromFeed = extensionsFromFeed,
        addToOpenWithFromFeed = addToOpenWithFromFeed
      )
    }

    /**
     * Safe to call repeatedly: the registry is written only when the check reports
     * REGISTRATION_NEEDED or DEREGISTRATION_NEEDED.
     */
    fun WindowsAssociations.ensureAppAndAssociationsRegistered(
      createFileAssociationsFromSettings: Boolean,
      progId: String,
      command: String,
      installDir: String,
      existingAddToOpenWith: Boolean?,
      existingFileExtensions: Set<String>?,
      argsForOpenWith: List<String>?,
      friendlyAppName: String,
      extensionsFromFeed: () -> Set<String>,
      addToOpenWithFromFeed: () -> Boolean
    ) {
      // The check may call the feed lambdas, and the repair below may call them again, so they can
      // run twice per call.
      val checkResult = checkRegistrationOfAppAndAssociations(
        createFileAssociationsFromSettings = createFileAssociationsFromSettings,
        progId = progId,
        command = command,
        installDir = installDir,
        existingAddToOpenWith = existingAddToOpenWith,
        existingFileExtensions = existingFileExtensions,
        argsForOpenWith = argsForOpenWith,
        friendlyAppName = friendlyAppName,
        extensionsFromFeed = extensionsFromFeed,
        addToOpenWithFromFeed = addToOpenWithFromFeed
      )
      // A full registration re-evaluates the flag and re-links every extension, even if only one
      // entry was wrong.
      if (checkResult == CheckResult.REGISTRATION_NEEDED) {
        Logger.info("While ensuring for '$installDir': looks like file associations aren't up-to-date, registering...")
        registerAppAndAssociations(
          createFileAssociationsFromSettings = createFileAssociationsFromSettings,
          progId = progId,
          command = command,
          installDir = installDir,
          existingAddToOpenWith = existingAddToOpenWith,
          existingFileExtensions = existingFileExtensions,
          argsForOpenWith = argsForOpenWith,
          friendlyAppName = friendlyAppName,
          extensionsFromFeed = extensionsFromFeed,
          addToOpenWithFromFeed = addToOpenWithFromFeed
        )
      }
      else if (checkResult == CheckResult.DEREGISTRATION_NEEDED) {
        // Removes the app and every extension in the list, including entries that were already
        // absent.
        Logger.info("While ensuring for '$installDir': looks like there are redundant file associations and/or Open With entries, deregistering...")
        deregisterAppAndAssociations(
          progId = progId,
          installDirForLogging = installDir,
          existingFileExtensions = existingFileExtensions,
          extensionsFromFeed = extensionsFromFeed
        )
      }
    }
  }
}
