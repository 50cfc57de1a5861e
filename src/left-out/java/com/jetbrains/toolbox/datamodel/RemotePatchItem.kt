/*
 * Describes one downloadable patch that takes an application from one build to another on a given
 * OS, decoded via kotlinx.serialization with snake_case keys for the id and build fields. It
 * serves its url and size as the DownloadableItem download fields, and patches are ordered by
 * build.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.RemoteOs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemotePatchItem(
    @SerialName("application_id") val applicationType: String,
    @SerialName("from_build") val buildFrom: String,
    @SerialName("to_build") val buildTo: String,
    val os: RemoteOs,
    val type: String,
    val url: String,
    val size: Long,
    override val checksums: List<RemoteChecksum>,
    override val auth: Authenticator? = null,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null
) : Comparable<RemotePatchItem>, DownloadableItem {

    override val downloadUrl: String
        get() = url

    override val downloadSize: Long
        get() = size

    /**
     * Only the application id and both build strings must be non-empty; os, url and size are not
     * checked.
     */
    fun isValid() = applicationType != "" && buildFrom != "" && buildTo != ""

    override operator fun compareTo(other: RemotePatchItem): Int {
        // Patches from the same source build are ordered by target build, for example 1.0→2.0
        // after 1.0→1.5 if Version ranks 2.0 higher. Otherwise only the source builds decide, and
        // the targets are ignored.
        return if (buildFrom == other.buildFrom) {
            val buildToVersion = Version(buildTo)
            val otherBuildToVersion = Version(other.buildTo)
            buildToVersion.compareTo(otherBuildToVersion)
        } else {
            val buildFromVersion = Version(buildFrom)
            val otherBuildFromVersion = Version(other.buildFrom)
            buildFromVersion.compareTo(otherBuildFromVersion)
        }
    }
}
