/*
 * Turns one remote feed entry into a ToolBuild, a triple of tool, version and build descriptors,
 * and defines how such triples sort. The factory `of` spreads the feed item's fields across the
 * three parts. Where the item lacks a quality or a major version, it takes the caller's fallbacks.
 * IntelliJ platform data is split into tool-level and build-level properties by two private
 * helpers. Sorting goes through one comparator kept in the companion.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath

/**
 * Equality as a data class covers all three parts, but ordering reads only the major version order
 * and the build id, so compareTo can return 0 for two builds that are not equal.
 */
@Serializable
data class ToolBuild(val tool: AvailableTool, val version: AvailableVersion, val build: AvailableBuild) : Comparable<ToolBuild> {

    /**
     * For a tool named "Editor", version "1.2" and build id "123.4" this gives "Editor 1.2
     * (123.4)".
     */
    fun getDisplayName(): String = "${tool.name} ${version.name} (${build.id})"

    /**
     * Sorting a list of builds puts the lowest major-version order first, since compareBy sorts
     * ascending.
     */
    override fun compareTo(other: ToolBuild): Int = COMPARATOR.compare(this, other)

    companion object {

        // Throws if any requirement entry is not a JSON object, or if any of its values is not a
        // string primitive.
        fun of(remoteFeedItem: RemoteFeedItem, icon: ImageId?, fallbackQuality: ApplicationQuality, fallbackMajorVersion: ApplicationMajorVersion): ToolBuild {
            // The package section supplies most of the install fields of the build below.
            val ap = remoteFeedItem.`package`
            val availableTool = AvailableTool(
                remoteFeedItem.toolId,
                remoteFeedItem.name,
                remoteFeedItem.supersedes.map { it.toToolsType() },
                remoteFeedItem.vendor?.toToolsType(),
                remoteFeedItem.description,
                remoteFeedItem.orderValue,
                remoteFeedItem.launched,
                remoteFeedItem.homeUrl,
                remoteFeedItem.activation?.toToolsType(),
                remoteFeedItem.languages.map { it.toToolsType() },
                remoteFeedItem.licenseAgreement,
                remoteFeedItem.freeForNonCommercialUse,
                remoteFeedItem.productOverview?.toToolsType(),
                remoteFeedItem.intelliJPlatform?.toToolProperties(),
                remoteFeedItem.uninstall,
                remoteFeedItem.deprecated,
            )
            // The fallbacks apply only when the feed item has null quality or null majorVersion.
            // The icon is attached at this version level.
            val availableVersion = AvailableVersion(
                remoteFeedItem.version,
                remoteFeedItem.toolId,
                remoteFeedItem.quality?.toToolsType() ?: fallbackQuality,
                remoteFeedItem.majorVersion ?: fallbackMajorVersion,
                icon,
                remoteFeedItem.whatsNew?.toToolsType(),
                remoteFeedItem.licensing?.toToolsType(),
            )
            // The build repeats toolId and version so it can name its parents. The same whatsNew
            // value goes into both the version and the build.
            val toolBuild = AvailableBuild(
                remoteFeedItem.build,
                remoteFeedItem.toolId,
                remoteFeedItem.version,
                remoteFeedItem.revisionInfo?.toToolsType(),
                remoteFeedItem.buildDateTime,
                remoteFeedItem.whatsNew?.toToolsType(),
                ap.type,
                ap.stripDirectories,
                ap.command.nullIfEmpty?.toPath(),
                (remoteFeedItem.remoteDevelopment?.embeddedClient)?.run {
                    // An embedded client object is made whenever the feed has one, even when its
                    // command is absent; its path is then null.
                    AvailableBuild.EmbeddedClient(command?.toPath())
                },
                ap.url,
                ap.size,
                ap.checksums.map { it.toToolsType() },
                ap.arguments,
                // every requirement value must be a string primitive
                ap.requirements?.mapValues { req ->
                    req.value.jsonObject.mapValues {
                        // jsonPrimitive throws when the value is an object or an array.
                        val v = it.value.jsonPrimitive
                        // For example, {"os":{"arch":"x64"}} passes, but {"os":{"bits":64}} fails
                        // because 64 is a JSON number.
                        require(v.isString) { "Failed requirement." }
                        // content yields the string without its JSON quotes.
                        v.content
                    }
                } ?: emptyMap(),
                ap.dotDesktopExtraEntries,
                remoteFeedItem.remoteDevelopment?.canActAsRemoteHost ?: false,
                FileAssociationsSupport(emptySet()),
                postInstall = remoteFeedItem.afterInstall?.toToolsType() ?: AdditionalInstallAction(),
                preUninstall = remoteFeedItem.beforeUninstall?.toToolsType() ?: AdditionalInstallAction(),
                iconPath = ap.iconPath?.toPath(),
                released = remoteFeedItem.released,
                expires = remoteFeedItem.expires,
                intelliJProperties = remoteFeedItem.intelliJPlatform?.toBuildProperties(),
                reSharperData = remoteFeedItem.resharper?.toToolsType()
            )
            return ToolBuild(availableTool, availableVersion, toolBuild)
        }

        // Recent-projects filenames come from every config entry. showSingleProject is read only
        // from the first entry and defaults to true when config is empty.
        private fun IntelliJPlatformData.toToolProperties(): IntelliJToolProperties {
            return IntelliJToolProperties(
                this.productCode.toToolsType(),
                shellScriptName,
                directoryPatterns.toSet(),
                config
                    .map { it.recentProjectsFilename }
                    .toSet(),
                config.firstOrNull()?.showSingleProject ?: true,
                flavors,
            )
        }

        // Holds the build-level part of the same platform data; the incompatible VM options are
        // turned into a set, so duplicates drop out.
        private fun IntelliJPlatformData.toBuildProperties() = IntelliJBuildProperties(
            userVmOptions,
            incompatibleVmoptions.toSet(),
            defaultConfigDirectories.toIDEDirectories(),
            localizationPlugins
        )

        // orders by major version, then by build number
        private val COMPARATOR = compareBy<ToolBuild>(
            { it.version.majorVersion.order },
            { it.build.id }
        )
    }

    object Factory
}
