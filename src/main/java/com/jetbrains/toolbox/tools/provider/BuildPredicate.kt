package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * Sealed interface representing predicates for filtering ToolBuild entities.
 *
 * This interface provides a type-safe way to construct predicates for filtering
 * ToolBuild objects. It supports both simple predicates and composite (AND) predicates.
 */
sealed interface BuildPredicate {
    /**
     * Tests whether a ToolBuild satisfies this predicate.
     *
     * @param build The ToolBuild to test against this predicate
     * @return true if the build matches this predicate, false otherwise
     */
    fun matches(build: ToolBuild): Boolean

    /**
     * Accepts only atomic predicates, so an And cannot be negated.
     */
    data class Not(private val predicate: BuildAtomicPredicate) : BuildFieldPredicate {
        override fun matches(build: ToolBuild): Boolean {
            return !predicate.matches(build)
        }
    }

    /**
     * Predicate that matches all ToolBuild entities.
     *
     * This predicate always returns true for any input, effectively acting as a wildcard.
     * It can be used when you want to include all builds in a selection.
     */
    object All : BuildPredicate {
        override fun matches(build: ToolBuild): Boolean = true
    }

    /**
     * Predicate that matches only builds that have an embedded client.
     */
    object WithEmbeddedClient : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean = build.build.embeddedClient != null
    }

    /**
     * Marker predicate for latest stable requests.
     *
     * This predicate always returns true for any input; it performs no filtering by itself.
     */
    object LatestStable : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean = true
    }

    /**
     * Marker predicate for latest release requests.
     *
     * This predicate always returns true for any input; it performs no filtering by itself.
     */
    object Latest : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean = true
    }

    data class ByToolSuperseding(val toolId: ToolId) : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean {
            // Check if this tool supersedes the original one
            val supersededToolDesc = build.tool.supersedes.firstOrNull { it.toolId == toolId }
            val validFrom = supersededToolDesc?.validFrom
            // Only the first supersedes entry for toolId is consulted. With no validFrom, every
            // build of the superseding tool matches. Otherwise the build id must be at least
            // validFrom.
            return supersededToolDesc != null && (validFrom == null || build.build.id >= (validFrom))
        }
    }

    /**
     * Predicate that matches ToolBuild entities based on their tool IDs.
     *
     * This predicate allows filtering builds by one or more tool IDs.
     * A build matches if its tool ID is in the set of accepted tool IDs.
     *
     * @property toolIds Set of tool IDs that should be matched
     */
    data class ByToolId(val toolIds: Set<ToolId>) : BuildAtomicPredicate {
        init {
            // An empty set could never match any build, so it is rejected at construction.
            require(toolIds.isNotEmpty()) { "Tool IDs set cannot be empty" }
        }

        constructor(first: ToolId) : this(setOf(first))

        override fun matches(build: ToolBuild): Boolean {
            return toolIds.contains(build.tool.toolId)
        }
    }

    /**
     * Predicate that matches ToolBuild entities based on their version names.
     *
     * This predicate allows filtering builds by one or more version names.
     * A build matches if its version name is in the set of accepted version names.
     *
     * @property names Set of version names that should be matched
     */
    data class ByVersionName(private val names: Set<String>) : BuildAtomicPredicate {
        init {
            require(names.isNotEmpty()) { "Version names set cannot be empty" }
        }

        /**
         * The first argument is required, so this constructor can never produce an empty set.
         */
        constructor(first: String, vararg more: String) : this(setOf(first, *more))

        override fun matches(build: ToolBuild): Boolean {
            return names.contains(build.version.name)
        }
    }

    /**
     * Predicate that matches ToolBuild entities based on their build numbers.
     *
     * This predicate allows filtering builds by one or more build numbers.
     * A build matches if its build number is in the set of accepted build numbers.
     *
     * @property buildNumbers Set of build numbers that should be matched
     */
    data class ByBuildNumber(private val buildNumbers: Set<BuildNumber>) : BuildAtomicPredicate {
        init {
            require(buildNumbers.isNotEmpty()) { "Build numbers set cannot be empty" }
        }

        constructor(first: BuildNumber) : this(setOf(first))

        override fun matches(build: ToolBuild): Boolean {
            // Equality on the full build id. Partial matching on one component is done by
            // ByBuildPattern.
            return buildNumbers.contains(build.build.id)
        }
    }

    /**
     * Predicate that matches ToolBuild entities of a tool that are newer than specified version
     */
    data class AfterBuild(val buildNumber: BuildNumber) : BuildAtomicPredicate {
        // Performs no filtering; every build matches.
        override fun matches(build: ToolBuild): Boolean = true
    }

    /**
     * Predicate that matches  ToolBuild entities of a tool that are of certain Quality
     */
    data class ByQuality(private val quality: ApplicationQuality) : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean {
            val versionQualityOrder = build.version.quality.order
            // With avoidBetterQualities, only the exact order matches. Otherwise any order up to
            // and including it matches: with order 2, builds of order 0, 1 and 2 pass.
            return if (quality.avoidBetterQualities) {
                versionQualityOrder == quality.order
            } else {
                versionQualityOrder <= quality.order
            }
        }
    }

    /**
     * Predicate that matches ToolBuild entities by major version.
     *
     * This predicate allows filtering ToolBuild entities based on their major version number.
     * Matches only builds that belong to the specified major version.
     *
     * @property majorVersion The major version that should be matched
     */
    data class ByMajorVersion(private val majorVersion: ApplicationMajorVersion) : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean {
            return build.version.majorVersion == majorVersion
        }
    }

    /**
     * Predicate that matches ToolBuild entities based on tool pattern.
     *
     * This predicate allows filtering ToolBuild entities based on a pattern that can be
     * matched against either the product code (if available) or the tool ID (without hyphens).
     *
     * @property pattern The pattern to match against product code or tool ID
     */
    data class ByToolPattern(private val pattern: String) : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean {
            val productCode = build.tool.intelliJProperties?.productCode?.code ?: ""
            val toolId = build.tool.toolId.value
            // A tool without intelliJProperties is compared using an empty product code. The tool
            // id is compared with hyphens stripped: "ab-cd" matches pattern "abcd".
            return productCode == pattern || toolId.replace("-", "") == pattern
        }
    }

    /**
     * Predicate that matches ToolBuild entities based on build pattern.
     *
     * This predicate allows filtering ToolBuild entities based on a pattern that can be
     * matched against a component of the build ID at a specific index.
     *
     * @property pattern The pattern to match against build ID component
     * @property componentIndex The index of the build ID component to match against
     */
    data class ByBuildPattern(private val pattern: String, private val componentIndex: Int) : BuildAtomicPredicate {
        override fun matches(build: ToolBuild): Boolean {
            // An index outside the components, including a negative one, gives null, which never
            // equals the pattern, so the build does not match.
            return build.build.id.components.getOrNull(componentIndex) == pattern
        }
    }

    /**
     * Composite predicate that combines multiple field predicates using AND logic.
     *
     * This predicate returns true only if all contained predicates return true.
     *
     * @property predicates List of predicates to combine with AND logic
     */
    data class And(val predicates: List<BuildFieldPredicate>) : BuildPredicate {
        init {
            require(predicates.isNotEmpty()) { "Predicates list cannot be empty" }
        }

        /**
         * The leading parameter guarantees at least one predicate, satisfying the init check at
         * compile time.
         */
        constructor(predicate: BuildFieldPredicate, vararg predicates: BuildFieldPredicate) : this(listOf(predicate) + predicates)

        override fun matches(build: ToolBuild): Boolean {
            // all stops at the first false, so later predicates are not evaluated for a rejected
            // build.
            return predicates.all { it.matches(build) }
        }
    }

    companion object {
        /**
         * A null toolId drops the tool filter. The list still holds ByBuildNumber and
         * WithEmbeddedClient, so And never sees it empty.
         */
        fun withJbClient(
            buildNumber: BuildNumber,
            toolId: ToolId? = null
        ) = And(
            listOfNotNull(
                toolId?.let(::ByToolId),
                ByBuildNumber(buildNumber),
                WithEmbeddedClient
            )
        )

        /**
         * Creates an And predicate that matches builds by a specific tool ID and marks them as latest stable.
         *
         * This convenience method combines two predicates:
         * 1. ByToolId(toolId) - matches builds with the specified tool ID
         * 2. LatestStable - marks builds for latest stable requests
         *
         * @param toolId The tool ID to match
         * @return An And predicate combining both conditions
         */
        fun latestStable(toolId: ToolId): BuildPredicate = And(
            ByToolId(toolId),
            LatestStable
        )

        /**
         * Creates an And predicate that matches builds by tool ID and version name, includes latest release
         *
         * This convenience method combines three predicates:
         * 1. ByToolId(toolId) - matches builds with the specified tool ID
         * 2. ByVersionName(versionName) - matches builds with the specified version name
         * 3. Latest - marks builds for latest release requests
         *
         * @param toolId The tool ID to match
         * @param versionName The version name to match
         * @return An And predicate combining all conditions
         */
        fun latest(toolId: ToolId, versionName: String) = And(
            ByToolId(toolId),
            ByVersionName(versionName),
            Latest
        )

        fun specific(toolId: ToolId, buildNumber: BuildNumber, versionName: String? = null): And {
            // A null versionName drops the version filter, leaving tool id and build number.
            return And(listOfNotNull(
                ByToolId(toolId),
                ByBuildNumber(buildNumber),
                versionName?.let { ByVersionName(it) }
            ))
        }

        /**
         * Creates a predicate for a buildNumber filtering. If no buildNumber is specified - the tool filtering is used.
         */
        fun all(toolId: ToolId, after: BuildNumber? = null): BuildPredicate {
            // Without after, a bare ByToolId is returned rather than an And.
            return if (after != null) {
                And(
                    ByToolId(toolId),
                    AfterBuild(after)
                )
            } else {
                ByToolId(toolId)
            }
        }

        fun latestBuildOfTool(
            toolId: ToolId,
            afterBuild: BuildNumber,
            quality: ApplicationQuality,
            skippedBuilds: List<BuildNumber>,
            inSkippedBuilds: Boolean,
            majorVersion: ApplicationMajorVersion?
        ): BuildPredicate = ofToolInternal(
            skippedBuilds,
            toolId,
            ofToolsSuperseding = false,
            afterBuild,
            quality,
            inSkippedBuilds,
            majorVersion
        )

        /**
         * originalToolId is matched against the supersedes entries of other tools, not against the
         * build's own tool id.
         */
        fun latestBuildOfSupersedingTool(
            originalToolId: ToolId,
            afterBuild: BuildNumber,
            quality: ApplicationQuality,
            skippedBuilds: List<BuildNumber>,
            inSkippedBuilds: Boolean,
            majorVersion: ApplicationMajorVersion?
        ): BuildPredicate = ofToolInternal(
            skippedBuilds,
            originalToolId,
            ofToolsSuperseding = true,
            afterBuild,
            quality,
            inSkippedBuilds,
            majorVersion
        )

        /**
         * keepUsingVersion receives the majorVersion of the public callers. Null means any major
         * version.
         */
        private fun ofToolInternal(
            skippedBuilds: List<BuildNumber>,
            toolId: ToolId,
            ofToolsSuperseding: Boolean,
            afterBuild: BuildNumber,
            quality: ApplicationQuality,
            inSkippedBuilds: Boolean,
            keepUsingVersion: ApplicationMajorVersion?
        ): And {
            // This assert runs only when JVM assertions are enabled. Without them, inSkippedBuilds
            // with an empty list adds no skip filter at all, so skipped builds are neither
            // required nor excluded.
            assert(!(inSkippedBuilds && skippedBuilds.isEmpty())) { "Skipped builds must be provided when inSkippedBuilds is true" }

            // ByBuildNumber rejects an empty set, so an empty skip list yields null here instead
            // of throwing.
            val byBuildNumber = if (skippedBuilds.isNotEmpty()) ByBuildNumber(skippedBuilds.toSet()) else null
            // Mutable so the optional major-version and skip filters can be appended. Evaluation
            // follows this order and stops at the first failing predicate.
            val predicates = mutableListOf<BuildFieldPredicate>(
                if (ofToolsSuperseding) ByToolSuperseding(toolId) else ByToolId(toolId),
                AfterBuild(afterBuild),
                ByQuality(quality),
                Latest
            )

            // Only added when a major version is pinned.
            if (keepUsingVersion != null) {
                predicates.add(ByMajorVersion(keepUsingVersion))
            }

            // When inSkippedBuilds is true, only the listed builds can match. Otherwise the listed
            // builds are excluded.
            if (byBuildNumber != null) {
                if (inSkippedBuilds) {
                    predicates.add(byBuildNumber)
                } else {
                    predicates.add(Not(byBuildNumber))
                }
            }

            return And(predicates)
        }

        fun bySearchRules(rules: List<ToolSearchRule>): BuildPredicate {
            // And rejects an empty list, so no rules maps to All instead.
            return if (rules.isEmpty()) {
                All
            } else {
                And(rules.map { rule ->
                    when (rule) {
                        is BuildNumberRule -> ByBuildPattern(rule.pattern, rule.componentIndex)
                        is ProductCodeRule -> ByToolPattern(rule.pattern)
                    }
                })
            }
        }
    }
}
