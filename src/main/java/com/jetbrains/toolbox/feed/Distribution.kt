/*
 * Describes one downloadable build of a tool for a platform and architecture filter: where to
 * fetch it, its size and checksums, how to launch it, and the actions to run after install and
 * before uninstall. It is read and written with kotlinx.serialization, and every string, including
 * those inside lists and maps, goes through InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Only platform, archFilter, type, downloadUrl and downloadSize have no defaults, so input that
 * lacks any of these five fails to decode. Every other absent key takes its default, such as zero
 * stripped directories, an empty argument list, or a new AdditionalInstallAction for each of the
 * two hooks.
 */
@Serializable
data class Distribution (
        val platform: ToolPlatform,
        val archFilter: ArchFilter,
        val type: ApplicationPackageType,
        val stripDirectories: Int = 0,
        @Serializable(with = InterningStringSerializer::class)
        val command: String? = null,
        val arguments: List<@Serializable(with = InterningStringSerializer::class) String> = emptyList(),
        val embeddedClient: EmbeddedClient? = null,
        @Serializable(with = InterningStringSerializer::class)
        val downloadUrl: String,
        val downloadSize: Long,
        val checksums: List<RemoteChecksum> = emptyList(),
        val requirements: Map<
                @Serializable(with = InterningStringSerializer::class) String,
                Map<
                        @Serializable(with = InterningStringSerializer::class) String,
                        @Serializable(with = InterningStringSerializer::class) String>> = emptyMap(),
        val dotDesktopExtraEntries: Map<
                @Serializable(with = InterningStringSerializer::class) String,
                @Serializable(with = InterningStringSerializer::class) String> = emptyMap(),
        val fileAssociationsSupport: FileAssociationsSupport? = null,
        @Serializable(with = InterningStringSerializer::class)
        val startupWmClass: String? = null,
        val intelliJProperties: IntelliJBuildProperties? = null,
        val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
        val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
        @Serializable(with = InterningStringSerializer::class)
        val iconPath: String? = null,
)
