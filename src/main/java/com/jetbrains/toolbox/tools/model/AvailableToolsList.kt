package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo

/** The tools the feed offers, as the list of available tools shows them, and where the feed came from. */
data class AvailableToolsList(
    val tools: List<Tool>,
    val feedSource: FeedSource = FeedSource.Undefined,
) {
    /** One offered tool with its latest stable build. */
    data class Tool(
        val toolId: ToolId,
        val name: String,
        val icon: ImageId?,
        val vendor: String?,
        val description: String,
        val htmlDescription: String?,
        val launched: Boolean,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val licenseInfo: LicenseInfo?,
    )
}

/** What the overview of an offered tool shows, and the stable version it offers to install. */
data class AvailableToolDescription(
    val description: String,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
) {
    data class StableVersion(val name: String, val latestBuild: BuildNumber)
}
