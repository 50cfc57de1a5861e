/*
 * Describes an IntelliJ product as a serializable data class implementing DetectedProductInfo; the
 * serialized key "version" fills versionPrefix, and each optional field defaults to null or an
 * empty list.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.DetectedProductInfo.Launch
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJProductInfo(
  val name: String,
  @SerialName("version") override val versionPrefix: String,
  override val buildNumber: BuildNumber,
  val productCode: IntelliJProductCode,
  val dataDirectoryName: String? = null,
  override val icon: ImageId? = null,
  override val launch: List<Launch> = emptyList(),
  override val versionSuffix: String? = null,
  val productVendor: String? = null,
  val flavors: Collection<Flavor> = emptyList(),
  override val majorVersionReleaseDate: String? = null
) : DetectedProductInfo {
  /**
   * Uses DetectedProductInfo's own getter; having no backing field, it is left out of the
   * serialized form.
   */
  override val version: String
    get() = super.version

  object Factory
}
