/*
 * Checks that the search rules of an IDE link pick builds the same way in two places. In the feed
 * they work through BuildPredicate.bySearchRules, and among installed IDEs through match on a
 * UniversalIntellijToolBuildDescriptor. ideBuild makes the feed build and is also used by the
 * recovery tests.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor
import com.jetbrains.toolbox.tools.match
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.IntelliJToolProperties
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** An IDE link names the build it wants by product code and build components, in the feed and among installed IDEs. */
class SearchRulesTest {
    private val build = ideBuild()

    @Test
    fun `feed builds match by product code and build component`() {
        // BuildNumberRule names a component and its index in the dotted build number: 241 is
        // component 0 of 241.14494.240.
        assertTrue(BuildPredicate.bySearchRules(listOf(ProductCodeRule("IU"), BuildNumberRule("241", 0))).matches(build))
        // IDEAU is accepted too, though the product code is IU and the tool id is IDEA-U.
        assertTrue(BuildPredicate.bySearchRules(listOf(ProductCodeRule("IDEAU"))).matches(build))
        // A different product code, IC, is refused.
        assertFalse(BuildPredicate.bySearchRules(listOf(ProductCodeRule("IC"))).matches(build))
        // Index 5 is past the three components, and the rule simply fails to match.
        assertFalse(BuildPredicate.bySearchRules(listOf(BuildNumberRule("241", 5))).matches(build))
    }

    @Test
    fun `installed builds match by the same rules`() {
        val installed = UniversalIntellijToolBuildDescriptor(ToolId("IDEA-U"), "IU", "2024.1", BuildNumber("241.14494.240"))
        assertTrue(ProductCodeRule("IU").match(installed))
        // 14494 is component 1 of the installed build.
        assertTrue(BuildNumberRule("14494", 1).match(installed))
        // Component 0 is 241, not 242.
        assertFalse(BuildNumberRule("242", 0).match(installed))
    }
}

/** An IDE build as the feed offers it: IDEA-U 2024.1, build 241.14494.240, product code IU. */
internal fun ideBuild() = ToolBuild(
    AvailableTool(
        toolId = ToolId("IDEA-U"), name = "IDE", supersedes = emptyList(), vendor = null, description = "",
        orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(),
        licenseAgreement = null, productOverview = null,
        intelliJProperties = IntelliJToolProperties(IntelliJProductCode("IU"), null, recentProjectsFilenames = emptySet(), showSingleProject = false),
        uninstall = null,
    ),
    AvailableVersion("2024.1", quality = ApplicationQuality(order = 0), majorVersion = ApplicationMajorVersion("2024.1", 0), icon = null, whatsNew = null, licensing = null),
    AvailableBuild(
        BuildNumber("241.14494.240"), whatsNew = null, type = ApplicationPackageType.Zip, stripDirectories = 0, command = null,
        downloadUrl = "", downloadSize = 0, checksums = emptyList(), arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
    ),
)
