package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.provider.getStableVersion
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * The versions of a tool as its version list shows them.
 */
@Serializable
data class AvailableVersions(val versions: List<Version>) {
  /**
   * [latestBuild] is null when only the version, not its builds, is known.
   */
  @Serializable
  data class Version(
    val versionName: String,
    val stable: Boolean,
    val whatsNewAvailable: Boolean,
    val latestBuild: Build?,
    val qualityName: String,
  )

  @Serializable
  data class Build(val id: BuildNumber, val released: LocalDateTime?)

  companion object {
    /**
     * Each version with its latest build; the stable one is the version of the most stable quality with the newest
     * build. [versions] is not empty.
     */
    fun of(versions: List<VersionWithBuilds>): AvailableVersions {
      val stable = versions.getStableVersion()
      return AvailableVersions(versions.map {
        Version(it.version.name, it == stable, it.version.whatsNew != null, Build(it.latestBuild.id, it.latestBuild.released), it.version.quality.name)
      })
    }
  }
}
