package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.UninstallOptions
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.IntelliJToolProperties
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/** The feed as downloaded: one item per tool build and package, plus patches. */
interface FeedV1 : FeedV1MainData {
  val enterprisePluginHashes: Map<PluginId, Set<String>>
}

/**
 * The downloaded feed without patches of the program itself (it updates from full builds) and without patches for other
 * systems; the program's own items stay, as the hidden tool its self-update channel looks up.
 */
class V1WithoutToolboxAndForeignPatches(feed: RemoteFeed, os: RemoteOs) : FeedV1 {
  override val feedItems: List<RemoteFeedItem> = feed.feedItems
  override val services: List<Service> = feed.services
  override val plugins: List<Plugin> = emptyList()
  override val patches: List<RemotePatchItem> = feed.patches.filter { it.os == os && it.toolId != WellKnownApplications.toolbox }
  override val enterprisePluginHashes: Map<PluginId, Set<String>> = feed.enterprisePluginHashes
}

/** The feed grouped as tools, each with its versions, their builds and each build's packages. */
data class FeedV2(
  val tools: Collection<Tool>,
  val services: Collection<Service>,
  val enterprisePluginHashes: Map<PluginId, Set<String>>,
)

data class Tool(
  val toolId: ToolId,
  val name: String,
  val icon: DataUri?,
  val supersedes: List<SupersededApplication>,
  val vendor: Vendor?,
  val description: String,
  val orderValue: Int,
  val launched: LocalDateTime?,
  val homeUrl: String,
  val activation: Activation?,
  val languages: List<SupportedLanguage>,
  val licenseAgreement: LicenseAgreement?,
  val freeForNonCommercialUse: Boolean,
  val productOverview: ProductOverview?,
  val intelliJProperties: IntelliJToolProperties?,
  val toolVersions: List<ToolVersion>,
  val patches: List<Patch>,
  val uninstall: UninstallOptions?,
  val deprecated: Boolean,
)

data class ToolVersion(
  val name: String,
  val order: Int,
  val quality: ApplicationQuality,
  val majorVersion: ApplicationMajorVersion,
  val icon: DataUri?,
  val whatsNew: WhatsNew?,
  val licensing: RemoteFeedItemLicensing?,
  val builds: List<Build>,
)

data class Build(
  val number: BuildNumber,
  val whatsNew: WhatsNew?,
  val released: LocalDateTime?,
  val expires: LocalDateTime?,
  val reSharperData: ReSharperData?,
  val remoteDevelopment: RemoteDevelopment?,
  val distributions: List<Distribution>,
)

/** The system a package is for. */
@Serializable
@JvmInline
value class ToolPlatform(val os: RemoteOs)
