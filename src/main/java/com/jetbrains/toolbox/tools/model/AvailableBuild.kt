/*
 * Describes one downloadable build of a tool as an immutable record that kotlinx.serialization
 * reads and writes. Build numbers, tool ids, okio paths and date-times go through dedicated
 * serializers, and the date-times travel as ISO-8601 text.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Under default format settings, decoding fails if a property without a default is absent;
 * whatsNew and command are nullable but still expected. postInstall and preUninstall each fall
 * back to a fresh AdditionalInstallAction.
 */
@Serializable
data class AvailableBuild(

    val id: @Serializable(with = BuildNumberSerializer::class) BuildNumber,
    val toolId: @Serializable(with = ToolIdSerializer::class) ToolId? = null,
    val versionId: String? = null,
    val revisionInfo: RevisionInfo? = null,
    val buildDateTime: @Serializable(with = LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val whatsNew: WhatsNew?,
    val type: ApplicationPackageType,
    val stripDirectories: Int,
    @Serializable(with = OkioPathSerializer::class) val command: Path?,
    val embeddedClient: EmbeddedClient? = null,
    val downloadUrl: String,
    val downloadSize: Long,
    val checksums: List<RemoteChecksum>,
    val arguments: List<String>,
    val requirements: Map<String, Map<String, String>>,
    val dotDesktopExtraEntries: Map<String, String>,
    val supportsRemoteDevelopment: Boolean? = null,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val startupWmClass: String? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Serializable(with = OkioPathSerializer::class) val iconPath: Path? = null,
    val released: @Serializable(with = LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val expires: @Serializable(with = LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,

    val intelliJProperties: IntelliJBuildProperties? = null,

    val reSharperData: ReSharperData? = null
) {
    // Declares no members of its own and is not a property, so it plays no part in serialization.
    object Factory

    // Its command key is required even though the value may be null, and it uses the same path
    // serializer as the outer command.
    @Serializable
    data class EmbeddedClient(
        @Serializable(with = OkioPathSerializer::class) val command: Path?,
    )
}
