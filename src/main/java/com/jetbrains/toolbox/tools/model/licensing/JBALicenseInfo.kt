/*
 * Holds one account license as a serializable LicenseInfo: the expiry instant and the fallback
 * dates use ISO 8601 serializers, and the per-product fallback dates default to an empty map when
 * absent.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
internal data class JBALicenseInfo(
    val name: String,
    override val active: Boolean,
    @Serializable(with = InstantIso8601Serializer::class)
    override val validUntil: Instant,
    override val products: List<ProductIdBySalesCode>,
    override val licenseId: String,
    override val salesCode: ProductIdBySalesCode,
    val fallbackDates: Map<ProductIdBySalesCode, @Serializable(with = LocalDateIso8601Serializer::class) LocalDate> = emptyMap()
) : LicenseInfo {
    /**
     * Both overrides are getters without backing fields, so kotlinx serialization neither writes
     * nor reads them, and type is GENERAL for every instance.
     */
    override val type: LicenseType get() = LicenseType.GENERAL
    override val displayName: LocalizableString get() = notr(name)
}
