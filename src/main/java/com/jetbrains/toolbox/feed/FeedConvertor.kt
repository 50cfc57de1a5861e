/*
 * Converts a version-1 feed into the version-2 shape by regrouping flat feed items into a
 * hierarchy of tools, versions, builds and distributions. FeedV1.toV2 is the entry point. It
 * groups items and patches by toolId, picks one representative item per tool with the comparators
 * below, and copies tool-level fields from that item. Version groups are ordered by major version
 * and quality, and distributions within a build are ordered by architecture, which
 * ApplicationPackage.archFilter derives from each package's cpu_arch requirement. A requirement
 * value of the wrong JSON shape aborts the whole conversion with an exception.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.IntelliJToolProperties
import com.jetbrains.toolbox.tools.model.toToolsType
import com.jetbrains.toolbox.feed.ArchFilter.ANY_ARCH
import com.jetbrains.toolbox.feed.ArchFilter.ONLY_ARM64
import com.jetbrains.toolbox.feed.ArchFilter.ONLY_X64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.FeedConvertor")

/**
 * After reversed() this orders ascending by quality order, with a null quality counted as
 * DefaultApplicationQuality, and then descending by build. The minimum under it is therefore the
 * highest build among items of the lowest quality order.
 */
private val feedItemsComparator: Comparator<RemoteFeedItem> =
    compareByDescending<RemoteFeedItem> { (it.quality ?: DefaultApplicationQuality).order }
        .thenBy { it.build }
        .reversed()

/**
 * Example: items (quality order 1, build 100), (1, 200) and (2, 300) yield (1, 200). It throws
 * NoSuchElementException on an empty list, but toV2 only calls it on non-empty groupBy buckets.
 */
private fun List<RemoteFeedItem>.findLatestOfBestQuality(): RemoteFeedItem {
    return minWith(feedItemsComparator)
}

/**
 * Puts distributions restricted to one architecture (rank 1) ahead of ANY_ARCH ones (rank 2).
 * sortedWith is stable, so x64 and arm64 entries keep their feed order relative to each other.
 */
@VisibleForTesting
private val distributionsComparator = Comparator<Distribution> { o1, o2 ->
    compareValues(order(o1.archFilter), order(o2.archFilter))
}

/**
 * After reversed() keys sort by descending major version order, then by ascending quality order,
 * which fixes the order in which toV2 emits version groups.
 */
private val majorVersionThenQualityComparator = compareBy<Pair<ApplicationMajorVersion, ApplicationQuality>> { it.first.order }
    .thenBy { -it.second.order }
    .reversed()

/**
 * The when is exhaustive over ArchFilter, so a new filter value fails compilation here until it is
 * given a rank.
 */
private fun order(archFilter: ArchFilter) = when (archFilter) {
    ONLY_X64, ONLY_ARM64 -> 1
    ANY_ARCH -> 2
}

/**
 * Recent-projects filenames are collected from every config entry and deduplicated, while
 * showSingleProject comes only from the first entry and defaults to true when config is empty.
 */
private fun IntelliJPlatformData.toToolProperties() = IntelliJToolProperties(
    productCode.toToolsType(),
    shellScriptName,
    directoryPatterns.toSet(),
    config.map { it.recentProjectsFilename }.toSet(),
    config.firstOrNull()?.showSingleProject ?: true,
    flavors,
)

private fun IntelliJPlatformData.toBuildProperties() = IntelliJBuildProperties(
    userVmOptions,
    incompatibleVmoptions.toSet(),
    defaultConfigDirectories,
    localizationPlugins
)

/**
 * Checks run in order: missing requirements, then a cpu_arch entry that is not a JSON object, then
 * $eq, then $ne. Each unresolved case yields ANY_ARCH, and because $eq returns first, a $ne next
 * to it is ignored.
 */
val ApplicationPackage.archFilter: ArchFilter
    get() {
        requirements ?: run {
            logger.debug("No requirements defined ({}), can't determine arch", url)
            return ANY_ARCH
        }
        val cpuArchRequirement = requirements!!["cpu_arch"] as? JsonObject ?: run {
            logger.debug("No cpu_arch defined in `{}` ({}), can't determine arch", this.requirements, url)
            return ANY_ARCH
        }

        val eq = (cpuArchRequirement["\$eq"] as? JsonPrimitive)?.content
        if (eq != null) {
            return when (eq) {
                "x64" -> ONLY_X64
                "arm64" -> ONLY_ARM64
                else -> {
                    logger.warn("Unknown cpu_arch eq ({}) in `{}` ({}), can't determine arch", eq, requirements, url)
                    ANY_ARCH
                }
            }
        }

        // A negated arch maps to the other one, e.g. {"$ne": "arm64"} gives ONLY_X64, while
        // excluding x86 leaves both 64-bit arches and so gives ANY_ARCH.
        val ne = (cpuArchRequirement["\$ne"] as? JsonPrimitive)?.content
        if (ne != null) {
            return when (ne) {
                "x64" -> ONLY_ARM64
                "x86" -> ANY_ARCH
                "arm64" -> ONLY_X64
                else -> {
                    logger.warn("Unknown cpu_arch ne ({}) in `{}` ({}), can't determine arch", ne, requirements, url)
                    ANY_ARCH
                }
            }
        }

        logger.warn("No cpu_arch eq/ne defined in `{}` ({}), can't determine arch", requirements, url)

        return ANY_ARCH
    }

/**
 * Tool-level fields come from the single item chosen by findLatestOfBestQuality, so the tool's
 * other items only contribute version, build and distribution data.
 */
fun FeedV1.toV2(): FeedV2 {
    // Patches are looked up by the toolIds of existing feed items, so patches for a toolId with no
    // feed item are dropped from the result.
    val appTypeToPatches = patches.groupBy { it.toolId }
    val feedItemsByTool = feedItems.groupBy { it.toolId }

    val tools = feedItemsByTool.map { (toolId, feedItems) ->
        val latest = feedItems.findLatestOfBestQuality()
        // Groups are keyed by (major version, quality) and sorted with
        // majorVersionThenQualityComparator; a null quality falls back to
        // DefaultApplicationQuality, as in feedItemsComparator.
        val perVersionInfo = feedItems.groupBy { it.majorVersion.orMax() to (it.quality ?: DefaultApplicationQuality) }.toSortedMap(majorVersionThenQualityComparator)
        val toolIcon = latest.icon

        val configEntries = latest.intelliJPlatform?.toToolProperties()

        // A tool whose representative item is deprecated is emitted with no versions, even if its
        // older items are not deprecated.
        val versions = if (latest.deprecated) emptyList() else {
            // Within a group, versions keep first-appearance order. firstItemPerVersion is the
            // item with the highest build of that version (the first one on ties), and it supplies
            // the version-wide fields.
            perVersionInfo.values.flatMap { feedItemsPerVersion ->
                feedItemsPerVersion.groupBy { it.version }.map { (versionNumber, feedItemsPerBuild) ->
                    val firstItemPerVersion = feedItemsPerBuild.maxBy { it.build }
                    val perBuildInfo = feedItemsPerBuild.groupBy { it.build }
                    val versionIcon = firstItemPerVersion.icon
                    val builds = perBuildInfo.map { (buildNumber, feedItemsPerBuild) ->
                        val distributions = feedItemsPerBuild.map {
                            val pkg = it.`package`
                            // Flattens each requirement into a map of string values. A value that
                            // is not a JSON object, or an inner value that is not a JSON string,
                            // throws IllegalArgumentException and stops the entire conversion.
                            val requirements = pkg.requirements.orEmpty().mapValues { requirement ->
                                requirement.value.jsonObject.mapValues {
                                    require(it.value.jsonPrimitive.isString) { "Failed requirement." }
                                    it.value.jsonPrimitive.content
                                }
                            }
                            // File associations are set only when addToOpenWith is exactly true;
                            // null or false yields no support object.
                            val fileAssociationSupport = if (it.addToOpenWith != true) null else {
                                FileAssociationsSupport(it.fileExtensions.orEmpty(), it.argsForOpenWith)
                            }
                            // The IntelliJ platform's startupWmClass takes precedence over the
                            // item's own value.
                            val startupWmClass = it.intelliJPlatform?.startupWmClass ?: it.startupWmClass
                            with(it) {
                                Distribution(
                                    platform = ToolPlatform(pkg.os),
                                    archFilter = pkg.archFilter,
                                    type = pkg.type,
                                    stripDirectories = pkg.stripDirectories,
                                    // an empty command is passed on as no command
                                    command = pkg.command.ifEmpty { null },
                                    arguments = pkg.arguments,
                                    embeddedClient = it.remoteDevelopment?.embeddedClient,
                                    downloadUrl = pkg.url,
                                    downloadSize = pkg.size,
                                    checksums = pkg.checksums,
                                    requirements = requirements,
                                    dotDesktopExtraEntries = pkg.dotDesktopExtraEntries,
                                    fileAssociationsSupport = fileAssociationSupport,
                                    startupWmClass = startupWmClass,
                                    intelliJProperties = it.intelliJPlatform?.toBuildProperties(),
                                    postInstall = it.afterInstall ?: AdditionalInstallAction(),
                                    preUninstall = it.beforeUninstall ?: AdditionalInstallAction(),
                                    iconPath = pkg.iconPath
                                )
                            }
                        }.sortedWith(distributionsComparator)
                        Build(
                            number = buildNumber,
                            whatsNew = feedItemsPerBuild.first().whatsNew,
                            released = feedItemsPerBuild.first().released,
                            expires = feedItemsPerBuild.first().expires,
                            reSharperData = firstItemPerVersion.resharper,
                            remoteDevelopment = firstItemPerVersion.remoteDevelopment,
                            distributions = distributions
                        )
                    }
                    // The version icon is left null when it equals the tool icon (latest.icon), so
                    // only versions with a different icon carry one of their own.
                    ToolVersion(
                        versionNumber,
                        firstItemPerVersion.majorVersion.orMax().order,
                        firstItemPerVersion.quality ?: DefaultApplicationQuality,
                        firstItemPerVersion.majorVersion.orMax(),
                        if (versionIcon == toolIcon) null else versionIcon,
                        firstItemPerVersion.whatsNew,
                        firstItemPerVersion.licensing,
                        builds
                    )
                }
            }
        }
        val patches = appTypeToPatches[toolId].orEmpty()

        Tool(
            toolId = toolId,
            name = latest.name,
            icon = latest.icon,
            supersedes = latest.supersedes,
            vendor = latest.vendor,
            description = latest.description,
            orderValue = latest.orderValue,
            latest.launched,
            homeUrl = latest.homeUrl,
            activation = latest.activation,
            languages = latest.languages,
            licenseAgreement = latest.licenseAgreement,
            freeForNonCommercialUse = latest.freeForNonCommercialUse,
            productOverview = latest.productOverview,
            intelliJProperties = configEntries,
            toolVersions = versions,
            patches = patches.map {
                with(it) {
                    Patch(
                        buildNumberFrom = buildFrom,
                        buildNumberTo = buildTo,
                        os = os,
                        type = type,
                        downloadUrl = url,
                        downloadSize = size,
                        checksums = checksums,
                        command = command,
                        asserts = asserts
                    )
                }
            },
            uninstall = latest.uninstall,
            deprecated = latest.deprecated
        )
    }

    // Converting to hash sets collapses equal tools, equal services and equal plugin hashes.
    return FeedV2(
        tools.toHashSet(),
        services.toHashSet(),
        enterprisePluginHashes.mapValues { it.value.toHashSet() }
    )
}
