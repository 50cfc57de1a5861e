/*
 * Builds the list of feed locations to download and names the bundled feed resource for the
 * current OS. The feeds method joins the user, build, machine and optional mode into query
 * parameters and picks staging or production hosts from settings. It appends the preview feed only
 * for a signed-in account, when its stored skip period has ended or the update was requested by
 * the user.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.util.isAutomatedTest
import kotlinx.datetime.Clock

class FeedLocationProvider(
  private val userId: String,
  private val machineId: String,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  private val linkUpdater: LinkUpdater
) {
  fun feeds(reason: ModelUpdateReason?): List<FeedLocation> {
    // Order decides precedence: an automated test reports automated even if internal settings or
    // an internal account would give internal, and null drops the mode parameter.
    val internalMode = when {
      isAutomatedTest() -> "automated"
      settingsManager.settings.value.internal.enabled -> "internal"
      accountManager.jba.activeAccount.value?.isInternal == true -> "internal"
      else -> null
    }
    val params = listOfNotNull(
      "uuid=$userId",
      "build=Toolbox-${Build.buildNumber}",
      "mid=$machineId",
      internalMode?.let { "mode=${it}" })
      .joinToString(separator = "&")

    // Only the public feed carries the query parameters, and the arm feed is added only on Mac
    // arm64. Production addresses pass through linkUpdater.updateIfNeeded, but staging ones do
    // not.
    val feeds = listOfNotNull(
      "/public-feed.feed.xz.signed?$params",
      if (Os.isMac() && CpuArch.isArm64()) "/public-feed-arm.feed.xz.signed" else null,
      "/thirdparty-feed.feed.xz.signed"
    ).map { if (settingsManager.settings.value.internal.useStaging) FeedLocation("https://secure.staging.feedhost.example/feeds/v1${it}") else linkUpdater.updateIfNeeded(FeedLocation("https://download.feedhost.example/toolbox/feeds/v1${it}")) }

    return feeds + previewFeed(reason)
  }

  private fun previewFeed(reason: ModelUpdateReason?): List<FeedLocation> {
    val previewFeedAddress = if (settingsManager.settings.value.internal.useStaging)
      "https://preview.staging.feedhost.example/feeds/v1/preview-feed.feed.xz.signed" else
      "https://preview.feed.feedhost.example/feeds/v1/preview-feed.feed.xz.signed"

    val isLoggedIn = (accountManager.jba.activeAccount.value != null)

    return if (isLoggedIn && (isSkipPeriodOver() || reason is ModelUpdateReason.USER_REQUEST))
      // The preview feed sets shouldSkipUpdateWhenUnauthorized to true.
      listOf(FeedLocation(previewFeedAddress, true)) else
      emptyList()
  }

  private fun isSkipPeriodOver(): Boolean =
    storageManager.storage.value.skipUpdatePreviewFeedUntil < Clock.System.now().toEpochMilliseconds()

  fun feedFromResources(): String {
    return when (Os.current) {
      Os.Windows -> {
        "/bundled-windows.feed"
      }
      Os.Mac -> {
        "/bundled-mac.feed"
      }
      Os.Linux -> {
        "/bundled-linux.feed"
      }
    }
  }
}
