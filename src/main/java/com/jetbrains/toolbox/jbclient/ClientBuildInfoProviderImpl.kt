/*
 * Finds the downloadable client build for an IntelliJ counterpart. It builds one feed URL from the
 * counterpart's build number, refreshes that link and downloads the feed, then turns the feed's
 * first item into a ToolBuild. The staging setting and the active accounts decide which host is
 * used, or whether any host is used at all.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.tools.model.maxApplicationMajorVersion

class ClientBuildInfoProviderImpl(
    private val settingsManager: SettingsManager,
    private val feedDownloader: FeedDownloader,
    private val linkUpdater: LinkUpdater,
    private val accountManager: AccountManager,
) : ClientBuildInfoProvider {
    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        // Counterparts that are not IntelliJ counterparts return null before any feed work is
        // done.
        val jetbrainsClientVersion = (version as? ToolCounterpart.IntelliJToolCounterpart) ?: return null
        val feedName = "feeds/v1/jetbrains-client_${jetbrainsClientVersion.build.value}.feed.xz.signed"

        val isUsingStaging = settingsManager.settings.value.internal.useStaging
        val hasInternalJbAccount = accountManager.jba.activeAccount.value?.isInternal == true
        val hasTbeAccount = accountManager.enterprise.activeAccount.value != null

        // Staging is off: use the production host. Staging is on: use the staging host only with
        // an enterprise account or an internal JBA account. Otherwise the location is null, so
        // listOfNotNull yields an empty list and updateFeeds gets no locations.
        val feedLocation = if (!isUsingStaging) {
            // production
            FeedLocation("https://download.jetbrains.com/toolbox/$feedName")
        } else if (hasTbeAccount || hasInternalJbAccount) {
            FeedLocation("https://secure.staging.toolbox.app/$feedName")
        } else {
            null
        }

        return listOfNotNull(feedLocation)
            .map { linkUpdater.updateIfNeeded(it) }
            .let { feedDownloader.updateFeeds(it, false) }
            .feedItems
            .firstOrNull()
            ?.let {
                ToolBuild.of(
                    it,
                    null,
                    defaultApplicationQuality,
                    maxApplicationMajorVersion
                )
            }
    }
}
