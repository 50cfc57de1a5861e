/*
 * Describes a detected product by build number, icon and version text; launch entries, version
 * suffix and release date default to empty or null unless overridden.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

interface DetectedProductInfo {
  val buildNumber: BuildNumber
  /**
   * Joins prefix and suffix with one space, so "1.2" with suffix "beta" gives "1.2 beta"; a null
   * suffix gives the prefix alone.
   */
  val version: String get() {
    val suffix = versionSuffix
    return if(suffix!=null) "$versionPrefix $suffix" else versionPrefix
  }
  val versionPrefix: String
  val versionSuffix: String? get() = null
  val launch: List<Launch> get() = emptyList()
  val majorVersionReleaseDate: String? get() = null

  @Serializable
  data class Launch(
    val launcherPath: String,
    val javaExecutablePath: String? = null,
    val startupWmClass: String? = null,
  )

  val icon: ImageId?
}
