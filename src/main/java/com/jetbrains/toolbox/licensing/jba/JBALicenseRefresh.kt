/*
 * Replaces the stored account licenses with a fresh download when a refresh starts, always keeping
 * NON_COMMERCIAL entries.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import fleet.kernel.change
import kotlinx.coroutines.sync.withLock

suspend fun JBALicenseInfoProvider.handleRefreshingStatus(status: ApplicationsRefreshStatus.Refreshing) {
  val activeAccount = accountProvider.activeAccount.value

  // Without an active account, non-NON_COMMERCIAL entries are dropped and no download is
  // attempted.
  if (activeAccount == null) {
    change {
      LicenseInfoEntity.all().filter { it.info.type != LicenseType.NON_COMMERCIAL }
        .forEach { it.delete() }
    }
    // no active account
    return
  }

  // Holding the mutex across the check, download and update means a refresh waiting on it sees the
  // new refreshAfter deadline.
  val newInfo = mutex.withLock {
    if (status.reason is ModelUpdateReason.USER_REQUEST || status.reason == ModelUpdateReason.LOGGED_IN || clock.now() > refreshAfter) {
      // The cooldown restarts only when data arrives. A null download leaves refreshAfter as it
      // was and skips the database change below.
      jbaLicenseInfoDownloader.download()?.also { refreshAfter = clock.now() + COOLDOWN_DURATION }
    } else {
      null
    }
  } ?: return

  // Old entries are deleted before the new ones are created, so only the latest download's
  // licenses remain beside the NON_COMMERCIAL ones.
  change {
    LicenseInfoEntity.all().filter { it.info.type != LicenseType.NON_COMMERCIAL }
      .forEach { it.delete() }
    newInfo.assets.forEach { asset ->
      asset.toLicenseInfos().forEach { info ->
        LicenseInfoEntity.new(info)
      }
    }
  }
}
