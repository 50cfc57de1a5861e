/*
 * Declares the serializable shapes of the nested parts of a feed item, plus a delegating
 * serializer for the feed's ISO-8601 dates. @SerialName maps the feed's snake_case keys onto the
 * property names. Fields with defaults may be missing from the JSON; fields without one must be
 * present, or decoding fails.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.PatchAssertsStopwords
import com.jetbrains.toolbox.tools.model.Flavor
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The feed's forms of the parts of a feed item; the tool model has a twin of each (toToolsType / toFeedType).

@Serializable
data class Vendor(val id: String, val name: String = "")

/**
 * An activation object with neither key decodes to two empty lists.
 */
@Serializable
data class Activation(val hosts: List<String> = emptyList(), val dominates: List<String> = emptyList())

/**
 * Neither alg nor value has a default, so a checksum missing either key fails to decode.
 */
@Serializable
data class RemoteChecksum(val alg: String, val value: String)

/**
 * Both keys are optional, giving an empty description and no links.
 */
@Serializable
data class ProductOverview(
  @SerialName("html_description") val htmlDescription: String = "",
  @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)

/**
 * All three fields are required.
 */
@Serializable
data class ProductOverviewAdditionalLink(val type: String, val name: String, val link: String)

/**
 * The three install and uninstall argument lists are required; only wizard_arguments may be
 * absent.
 */
@Serializable
data class ReSharperData(
  @SerialName("first_install_arguments") val firstInstallArgs: List<String>,
  @SerialName("subsequent_install_arguments") val subsequentInstallArgs: List<String>,
  @SerialName("uninstall_arguments") val uninstallArgs: List<String>,
  @SerialName("wizard_arguments") val wizardArgs: List<String> = emptyList(),
)

/**
 * Every field is required, so a partial feedback object fails to decode.
 */
@Serializable
data class UninstallFeedback(
  val url: String,
  val text: String,
  @SerialName("confirm_text") val confirmText: String,
  @SerialName("cancel_text") val cancelText: String,
)

@Serializable
data class IntelliJBuildProperties(
  val userVmOptionsPath: String,
  val incompatibleVmOptions: Set<String> = setOf(),
  val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
  val localizationPlugins: Map<String, LocalizationPluginInfo> = mapOf(),
)

/** The feed's IntelliJ-platform part of an item: what the tool and its builds are configured from. */
@Serializable
data class IntelliJPlatformData(
  @SerialName("product_code") val productCode: IntelliJProductCode = IntelliJProductCode(""),
  @SerialName("user_vmoptions_path") val userVmOptions: String = "",
  @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<String> = listOf(),
  @SerialName("startup_wm_class") val startupWmClass: String? = null,
  @SerialName("shell_script_name") val shellScriptName: String? = null,
  val config: List<IntelliJConfiguration> = listOf(),
  @SerialName("default_config_directories") val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
  @SerialName("directory_patterns") val directoryPatterns: List<String> = listOf(),
  val flavors: List<Flavor> = emptyList(),
  @SerialName("localization_plugins") val localizationPlugins: Map<String, LocalizationPluginInfo> = emptyMap(),
)

/**
 * With both keys absent this decodes to a null client and false.
 */
@Serializable
data class RemoteDevelopment(
  @SerialName("embedded_client") val embeddedClient: EmbeddedClient? = null,
  @SerialName("can_act_as_remote_host") val canActAsRemoteHost: Boolean = false,
)

/**
 * A null command means the feed gave none.
 */
@Serializable
data class EmbeddedClient(val command: String? = null)

/**
 * stopwords defaults to null, so an empty asserts object still decodes.
 */
@Serializable
data class PatchAsserts(val stopwords: PatchAssertsStopwords? = null)

/** Feed dates: ISO-8601 local date-times. */
object IsoLocalDateTimeSerializer : KSerializer<LocalDateTime> by LocalDateTimeIso8601Serializer
