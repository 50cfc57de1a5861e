/*
 * Declares the factory for the tool screens' view models. An available tool is addressed by its
 * ToolId and display name, an installed one by its ChannelId, and what's new by either a
 * DistributionId or a ChannelId. Of these methods, only proposeInstall takes a scope from the
 * caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import kotlinx.coroutines.CoroutineScope

/**
 * The view models of the tools' screens: the list, a tool's pages, its versions and what's new, licences, installs.
 */
interface ToolViewManager {
    /**
     * Takes no scope, so the caller does not decide how long the list view model lives.
     */
    fun toolsList(): ToolsListViewModel
    fun mainFooter(): MainFooterViewModel
    /**
     * Named by tool id and display name; installedToolMeta below is named by ChannelId instead.
     */
    fun availableToolMeta(toolId: ToolId, toolName: String): AvailableToolMetaViewModel
    fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel

    /** Null when no subscription with [subscriptionId] is on offer now. */
    fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel?
    fun getToolVersionsViewModel(toolId: ToolId, toolName: String): ToolVersionsViewModel
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModel
    /**
     * The channel alone names the tool here, and displayForUpdate is a flag the caller passes
     * along.
     */
    fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel
    fun kitchenSink(): KitchenSinkViewModel
    /**
     * Takes the same licence and tool name that a UIModalState.LicenseAgreement carries.
     */
    fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel

    /** The install view model lives in [coroutineScope], the caller's. */
    fun proposeInstall(toolBuild: ToolBuild, feedjetBuilds: FeedjetBuilds?, channelId: ChannelId?, coroutineScope: CoroutineScope): InstallToolViewModelImpl
}
