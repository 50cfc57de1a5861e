/*
 * Models one tool entry read from a remote feed, decoded with kotlinx.serialization. Each JSON key
 * is mapped to a property, and nested objects go to their own serializable types. Strings pass
 * through InterningStringSerializer, timestamps through IsoLocalDateTimeSerializer, build numbers
 * through BuildNumberSerializer, and "icon_url" through DataUriSerializer into a DataUri. After
 * decoding, callers read the properties directly or use the two text helpers for display and
 * logging.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.UninstallOptions
import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case feed keys are mapped to camelCase names with SerialName, and "package" needs
 * backticks because it is a Kotlin keyword. Five properties have no default: toolId, name,
 * version, build and package. If any of them is missing, decoding throws. Every other property
 * falls back to an empty list, null, "", 0 or false. So an absent "deprecated" reads as false, and
 * an absent "order_value" reads as 0.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
  @Serializable(with = InterningStringSerializer::class) val name: String,
  val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  @Serializable(with = InterningStringSerializer::class) val description: String = "",
  @SerialName("order_value") val orderValue: Int = 0,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,
  @SerialName("icon_url") @Serializable(with = DataUriSerializer::class) val icon: DataUri? = null,
  @SerialName("home_url") @Serializable(with = InterningStringSerializer::class) val homeUrl: String = "",
  @Serializable(with = InterningStringSerializer::class) val version: String,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
  @Serializable(with = BuildNumberSerializer::class) val build: BuildNumber,
  @SerialName("revision_info") val revisionInfo: RevisionInfo? = null,
  @SerialName("build_date_time") @Serializable(with = IsoLocalDateTimeSerializer::class) val buildDateTime: LocalDateTime? = null,
  @SerialName("ordinal_build") @Serializable(with = BuildNumberSerializer::class) val ordinalBuild: BuildNumber? = null,
  val quality: ApplicationQuality? = null,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages") val languages: List<SupportedLanguage> = emptyList(),
  @SerialName("supported_file_extensions") val fileExtensions: Set<@Serializable(with = InterningStringSerializer::class) String>? = null,
  @SerialName("add_to_open_with") val addToOpenWith: Boolean? = null,
  @SerialName("args_for_open_with") val argsForOpenWith: List<@Serializable(with = InterningStringSerializer::class) String>? = null,
  @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,
  val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  @SerialName("free_for_non_commercial_use") val freeForNonCommercialUse: Boolean = false,
  @SerialName("package") val `package`: ApplicationPackage,
  @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
  val uninstall: UninstallOptions? = null,
  val activation: Activation? = null,
  @SerialName("startup_wm_class") @Serializable(with = InterningStringSerializer::class) val startupWmClass: String? = null,
  @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
  val resharper: ReSharperData? = null,
  @SerialName("product_overview") val productOverview: ProductOverview? = null,
  val deprecated: Boolean = false
) {
  /** The feed's "id": the application type of the older local model. */
  val applicationType: ApplicationType get() = toolId

  // Joins name, version and build with spaces and the word "build", with build rendered by
  // BuildNumber's own toString. For example, name "Tool", version "2.1" and a build printing as
  // 211.5 give "Tool 2.1 build 211.5".
  fun getPresentableFullNameAndVersionAndBuild(): String = "$name $version build $build"

  // Replaces the generated data-class toString, so logs show only the prefix plus name, version
  // and build, not the full list of properties.
  override fun toString(): String = "RemoteFeedItem: ${getPresentableFullNameAndVersionAndBuild()}"
}
