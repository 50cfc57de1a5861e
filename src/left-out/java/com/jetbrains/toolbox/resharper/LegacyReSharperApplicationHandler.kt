package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import org.tinylog.kotlin.Logger

/**
 * Registers and unregisters ReSharper feed items through the ReSharper installer.
 */
class LegacyReSharperApplicationHandler(
  private val progressManager: ProgressManager,
  private val reSharperInstaller: ReSharperInstaller<LocalChannel>) : ApplicationHandler {
  override val name: String
    get() = "ReSharper Installer"

  private fun isReSharperItem(item: LocalFeedItem) = item.feedItem.resharper != null

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    if (!isReSharperItem(item)) return
    callReSharperInstaller(item)
  }

  /**
   * Re-registers using only the new item; previous is not used.
   */
  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    if (!isReSharperItem(item)) return
    callReSharperInstaller(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  /**
   * Unregistering happens here, because onApplicationRemoved is empty.
   */
  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    if (!isReSharperItem(item)) return
    callReSharperUninstaller(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {

  }

  private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
    val progress = progressManager.createProgress(trl("Removing…"), ActionProgress.ProgressType.INDETERMINATE)
    try {
      reSharperInstaller.uninstall(item.toToolInfo())
    } finally {
      // One step marks the indeterminate progress done before it is closed.
      progress.advance(1L)
      progress.close()
    }
  }

  private suspend fun callReSharperInstaller(item: LocalFeedItem) {
    Logger.info("Registering ${item.feedItem.presentableFullNameAndVersion} in the system")
    val progress = progressManager.createProgress(trl("Registering…"), ActionProgress.ProgressType.INDETERMINATE)
    try {
      reSharperInstaller.install(item.toToolInfo())
    } finally {
      progress.advance(1L)
      progress.close()
    }
  }
}
