/*
 * Describes one downloadable application package as a serializable record: optional fields fall
 * back to defaults when absent from JSON, and the record can check its type and re-encode itself.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.ApplicationPackageType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class ApplicationPackage(
    val os: RemoteOs,

    val type: ApplicationPackageType,

    val url: String,

    val size: Long,

    val auth: Authenticator? = null,

    val checksums: List<RemoteChecksum> = listOf(),

    @SerialName("strip_directories")
    val stripDirectories: Int = 0,

    val command: String = "",

    val arguments: List<String> = listOf(),

    val requirements: JsonObject? = null,

    @SerialName("scan-for-app")
    val lookingAppUnderInstallDir: Boolean = true,

    @SerialName("desktop_file_additional_entries")
    val osLinksPostfixes: JsonObject? = null
) {
    /**
     * Valid only when the type is anything other than Unknown; url, size and checksums are not
     * checked here.
     */
    fun isValid() = type != ApplicationPackageType.Unknown

    /**
     * Encodes through the shared SelfSettings parser, so that parser's settings shape the
     * resulting JSON.
     */
    fun toJson(): JsonElement = SelfSettings.parser.encodeToJsonElement(serializer(), this)
}
