/*
 * Walks the rule list once and sorts each rule by kind into one of seven holders. These are
 * bundled ids, internal-repository rules keyed by version or by channel, marketplace rules by
 * version, vendors, and two catch-all actions. Each holder is simply overwritten as rules arrive,
 * so rule order matters. Rules whose kind, type or version is not handled are dropped.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.InternalRepositoryVersion
import com.jetbrains.toolbox.enterprise.rest.MarketplaceVersion
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.rest.SinglePluginTypeRule

/**
 * The plugin rules as lookup tables. Versions are keyed by their text, with "ALL" for every version; a later rule
 * for the same key wins.
 */
internal class CompiledPluginRules(
    val individualBundledPlugins: Map<String, PluginRuleAction>,
    val individualCorporatePluginsByVersion: Map<String, Map<String, PluginRuleAction>>,
    val individualCorporatePluginsByChannel: Map<String, Map<String?, PluginRuleAction>>,
    val individualMarketplacePlugins: Map<String, Map<String, PluginRuleAction>>,
    val vendorPlugins: Map<String, PluginRuleAction>,
    val corporatePluginsAllowed: PluginRuleAction?,
    val allPluginsAllowed: PluginRuleAction?,
) {
    companion object {
        fun from(rules: List<PluginRule>): CompiledPluginRules {
            val bundled = mutableMapOf<String, PluginRuleAction>()
            val corporateByVersion = mutableMapOf<String, MutableMap<String, PluginRuleAction>>()
            val corporateByChannel = mutableMapOf<String, MutableMap<String?, PluginRuleAction>>()
            // Marketplace "latest" is stored under "ALL" just like "all", so the two kinds share
            // one key and whichever comes later decides; only custom versions get a key of their
            // own.
            val marketplace = mutableMapOf<String, MutableMap<String, PluginRuleAction>>()
            val vendors = mutableMapOf<String, PluginRuleAction>()
            // corporate and all stay null when no internal or all rule appears, and the nullable
            // fields pass that on as "no such rule".
            var corporate: PluginRuleAction? = null
            var all: PluginRuleAction? = null
            // Example: two internal "specific 1.0" rules for plugin p, ALLOW then DISABLE, give
            // corporateByVersion = {p: {1.0: DISABLE}}. An internal "latest" rule for p with
            // channel eap goes to corporateByChannel[p][eap] instead, and one with no channel uses
            // the key null.
            for (rule in rules) {
                // Every subclass not matched below, the unknown kinds included, falls into an else
                // branch and adds nothing.
                when (rule) {
                    is PluginRule.AllPluginsRule -> all = rule.action
                    is PluginRule.InternalPluginsRule -> corporate = rule.action
                    is PluginRule.VendorPluginRule -> vendors[rule.vendor] = rule.action
                    is PluginRule.SinglePluginRule -> when (val type = rule.pluginType) {
                        is SinglePluginTypeRule.BundledPluginTypeRule -> bundled[rule.pluginId] = rule.action
                        is SinglePluginTypeRule.InternalRepositoryRule -> when (val version = type.version) {
                            is InternalRepositoryVersion.AllInternalRepositoryVersion ->
                                corporateByVersion.getOrPut(rule.pluginId) { mutableMapOf() }["ALL"] = rule.action
                            is InternalRepositoryVersion.SpecificInternalRepositoryVersion ->
                                corporateByVersion.getOrPut(rule.pluginId) { mutableMapOf() }[version.version] = rule.action
                            is InternalRepositoryVersion.LatestInternalRepositoryVersion ->
                                corporateByChannel.getOrPut(rule.pluginId) { mutableMapOf() }[version.channel] = rule.action
                            else -> Unit
                        }
                        is SinglePluginTypeRule.MarketplacePluginTypeRule -> when (val version = type.version) {
                            is MarketplaceVersion.AllMarketplaceVersion, is MarketplaceVersion.LatestMarketplaceVersion ->
                                marketplace.getOrPut(rule.pluginId) { mutableMapOf() }["ALL"] = rule.action
                            is MarketplaceVersion.CustomMarketplaceVersion ->
                                marketplace.getOrPut(rule.pluginId) { mutableMapOf() }[version.version] = rule.action
                            else -> Unit
                        }
                        else -> Unit
                    }
                    else -> Unit
                }
            }
            // The mutable maps are handed over as the class's read-only Map fields, in constructor
            // order: bundled, corporate by version, by channel, marketplace, vendors, then the two
            // catch-alls.
            return CompiledPluginRules(bundled, corporateByVersion, corporateByChannel, marketplace, vendors, corporate, all)
        }
    }
}
