/*
 * When invoked with a changed feed and language pair, it downloads that feed's localization
 * through the i18n manager, passing along the download and account managers.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.network.DownloadManager

class FeedLocalizationDownloader(
    private val i18n: I18nManagerImpl,
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager
) {
    suspend operator fun invoke(changedFeedAndLanguage: Pair<RemoteFeed, UILanguage>) {
        i18n.downloadFeedLocalization(changedFeedAndLanguage.first, downloadManager, accountManager)
    }
}
