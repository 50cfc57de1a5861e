package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What an organisation rule does to the plugins it matches. */
@Serializable
enum class PluginRuleAction { ALLOW, DISABLE, RESTRICT, FORCE_RESTRICT }

/** A rule of the organisation's plugin policy; the "type" field selects the kind. */
@Serializable
abstract class PluginRule {
    abstract val action: PluginRuleAction

    /** Every plugin from the marketplace. */
    @Serializable
    @SerialName("all")
    data class AllPluginsRule(override val action: PluginRuleAction) : PluginRule()

    /** Every plugin from the organisation's own repository. */
    @Serializable
    @SerialName("internal")
    data class InternalPluginsRule(override val action: PluginRuleAction) : PluginRule()

    @Serializable
    @SerialName("vendor")
    data class VendorPluginRule(val vendor: String, override val action: PluginRuleAction) : PluginRule()

    @Serializable
    @SerialName("single")
    data class SinglePluginRule(val pluginId: String, val pluginType: SinglePluginTypeRule, override val action: PluginRuleAction) : PluginRule()

    @Serializable
    @SerialName("unknown")
    data class UnknownPluginRule(override val action: PluginRuleAction = PluginRuleAction.ALLOW) : PluginRule()
}

/** Which copies of a single plugin a rule means. */
@Serializable
abstract class SinglePluginTypeRule {
    @Serializable
    @SerialName("bundled")
    data object BundledPluginTypeRule : SinglePluginTypeRule()

    @Serializable
    @SerialName("internal")
    data class InternalRepositoryRule(val version: InternalRepositoryVersion) : SinglePluginTypeRule()

    @Serializable
    @SerialName("marketplace")
    data class MarketplacePluginTypeRule(val version: MarketplaceVersion) : SinglePluginTypeRule()

    @Serializable
    @SerialName("unknown")
    data object UnknownPluginTypeRule : SinglePluginTypeRule()
}

@Serializable
abstract class InternalRepositoryVersion {
    @Serializable
    @SerialName("all")
    data object AllInternalRepositoryVersion : InternalRepositoryVersion()

    /** The newest version of a channel of the organisation's repository. */
    @Serializable
    @SerialName("latest")
    data class LatestInternalRepositoryVersion(val channel: String? = null) : InternalRepositoryVersion()

    @Serializable
    @SerialName("specific")
    data class SpecificInternalRepositoryVersion(val version: String) : InternalRepositoryVersion()

    @Serializable
    @SerialName("unknown")
    data object UnknownInternalRepositoryVersion : InternalRepositoryVersion()
}

@Serializable
abstract class MarketplaceVersion {
    @Serializable
    @SerialName("all")
    data object AllMarketplaceVersion : MarketplaceVersion()

    @Serializable
    @SerialName("latest")
    data object LatestMarketplaceVersion : MarketplaceVersion()

    @Serializable
    @SerialName("custom")
    data class CustomMarketplaceVersion(val version: String) : MarketplaceVersion()

    @Serializable
    @SerialName("unknown")
    data object UnknownMarketplaceVersion : MarketplaceVersion()
}

/** What the organisation server knows about a plugin archive before it is downloaded. */
@Serializable
abstract class PluginMetadata {
    @Serializable
    @SerialName("tbe")
    data class TbePluginMetadata(val eTag: String? = null) : PluginMetadata()

    @Serializable
    @SerialName("redirect")
    data class RedirectPluginMetadata(val url: String) : PluginMetadata()

    @Serializable
    @SerialName("not-found")
    data object NotFoundPluginMetadata : PluginMetadata()

    @Serializable
    @SerialName("unknown")
    data object UnknownMetadata : PluginMetadata()
}
