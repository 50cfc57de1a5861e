package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.datetime.LocalDateTime

/**
 * The versions of a tool as its version list shows them.
 */
data class AvailableVersions(val versions: List<Version>) {
  /**
   * [latestBuild] is null when only the version, not its builds, is known.
   */
  data class Version(
    val versionName: String,
    val stable: Boolean,
    val whatsNewAvailable: Boolean,
    val latestBuild: Build?,
    val qualityName: String,
  )

  data class Build(val id: BuildNumber, val released: LocalDateTime?)

  companion object {
    /**
     * Without builds, the most stable quality (lowest order) marks the stable versions.
     */
    fun of(versions: List<AvailableVersion>): AvailableVersions {
      val stableOrder = versions.minOfOrNull { it.quality.order }
      return AvailableVersions(versions.map {
        Version(it.name, it.quality.order == stableOrder, it.whatsNew != null, null, it.quality.name)
      })
    }
  }
}
