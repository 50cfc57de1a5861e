package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class NCLicenseInfo(
  override val products: List<ProductIdByTool>,
) : LicenseInfo {
  /**
   * Only products is serialized: these members are getters without backing fields, so every
   * instance reports the same values.
   */
  override val type: LicenseType
    get() = LicenseType.NON_COMMERCIAL
  override val displayName: LocalizableString
    get() = trl("Free for non-commercial use")
  override val active: Boolean
    get() = true
  override val validUntil: Instant
    get() = Instant.DISTANT_FUTURE
  override val salesCode: ProductIdBySalesCode?
    get() = null
  override val licenseId: String?
    get() = null
}
