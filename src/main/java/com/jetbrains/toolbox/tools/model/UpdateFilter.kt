package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFilter(
  @SerialName("application_type") @Serializable(with = ToolIdSerializer::class) val applicationId: ToolId? = null,
  @SerialName("quality_filter") val quality: ApplicationQuality = ApplicationQuality("", "Release", 10000),
  @SerialName("version_filter") var version: ApplicationMajorVersion? = null, // only updates within the provided major version
  @SerialName("skipped_filter") val skipped: MutableList<@Serializable(with = BuildNumberSerializer::class) BuildNumber> = ArrayList(), //list of build numbers that are to be skipped
  @SerialName("failed_update") val failedUpdate: FailedUpdate? = null
) {
  /**
   * Returns true only if both the quality rule and the major-version rule hold; a null version
   * accepts any major version.
   */
  fun versionFilter(availableVersion: AvailableVersion): Boolean {
    // With avoidBetterQualities only the exact quality order passes; otherwise any order at or
    // below the filter's order is accepted.
    return (if (quality.avoidBetterQualities) availableVersion.quality.order == quality.order else availableVersion.quality.order <= quality.order)
           && if (version != null) availableVersion.majorVersion == version else true
  }
}
