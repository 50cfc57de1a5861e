/*
 * Covers two parts of enterprise server support. First, the query parameters that
 * addEnterpriseSettingsRequest adds to a URL describe the current OS and its version, the CPU
 * architecture and the build number. Second, CompiledPluginRules.from sorts a rule list into one
 * action for each category and into maps keyed by plugin id, then by version, channel or the key
 * ALL.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.plugins.disabled.CompiledPluginRules
import com.jetbrains.toolbox.enterprise.rest.InternalRepositoryVersion
import com.jetbrains.toolbox.enterprise.rest.MarketplaceVersion
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.rest.SinglePluginTypeRule
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EnterpriseRequestTest {
    @Test
    fun `organisation server queries describe this machine and build`() {
        // The host is never contacted; only the query of the built URL is inspected.
        val url = "https://ides.example/api/tools".toHttpUrl().newBuilder()
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .build()
        assertEquals(Os.current.kernelName, url.queryParameter("os"))
        assertEquals(Os.currentVersion, url.queryParameter("osVersion"))
        assertEquals(CpuArch.current.archName, url.queryParameter("architecture"))
        assertEquals(Build.buildNumber.toString(), url.queryParameter("version"))
    }

    @Test
    fun `plugin rules compile into lookups by plugin, version, channel and vendor`() {
        // p.market has two rules, one for version 1.2 and one for all versions, so its inner map
        // must hold both entries rather than letting the later one replace the earlier.
        val rules = CompiledPluginRules.from(
            listOf(
                PluginRule.AllPluginsRule(PluginRuleAction.RESTRICT),
                PluginRule.InternalPluginsRule(PluginRuleAction.ALLOW),
                PluginRule.VendorPluginRule("Acme", PluginRuleAction.DISABLE),
                PluginRule.SinglePluginRule("p.bundled", SinglePluginTypeRule.BundledPluginTypeRule, PluginRuleAction.DISABLE),
                PluginRule.SinglePluginRule("p.market", SinglePluginTypeRule.MarketplacePluginTypeRule(MarketplaceVersion.CustomMarketplaceVersion("1.2")), PluginRuleAction.FORCE_RESTRICT),
                PluginRule.SinglePluginRule("p.market", SinglePluginTypeRule.MarketplacePluginTypeRule(MarketplaceVersion.AllMarketplaceVersion), PluginRuleAction.ALLOW),
                PluginRule.SinglePluginRule("p.corp", SinglePluginTypeRule.InternalRepositoryRule(InternalRepositoryVersion.LatestInternalRepositoryVersion("eap")), PluginRuleAction.RESTRICT),
                PluginRule.SinglePluginRule("p.corp", SinglePluginTypeRule.InternalRepositoryRule(InternalRepositoryVersion.SpecificInternalRepositoryVersion("3.0")), PluginRuleAction.DISABLE),
            )
        )
        assertEquals(PluginRuleAction.RESTRICT, rules.allPluginsAllowed)
        assertEquals(PluginRuleAction.ALLOW, rules.corporatePluginsAllowed)
        assertEquals(PluginRuleAction.DISABLE, rules.vendorPlugins["Acme"])
        assertEquals(PluginRuleAction.DISABLE, rules.individualBundledPlugins["p.bundled"])
        assertEquals(PluginRuleAction.FORCE_RESTRICT, rules.individualMarketplacePlugins["p.market"]?.get("1.2"))
        // A rule for all marketplace versions is stored under the key ALL.
        assertEquals(PluginRuleAction.ALLOW, rules.individualMarketplacePlugins["p.market"]?.get("ALL"))
        assertEquals(PluginRuleAction.RESTRICT, rules.individualCorporatePluginsByChannel["p.corp"]?.get("eap"))
        assertEquals(PluginRuleAction.DISABLE, rules.individualCorporatePluginsByVersion["p.corp"]?.get("3.0"))
        // A single-plugin rule goes only into the map for its own type, so the marketplace plugin
        // is absent from the bundled map.
        assertNull(rules.individualBundledPlugins["p.market"])
    }
}
