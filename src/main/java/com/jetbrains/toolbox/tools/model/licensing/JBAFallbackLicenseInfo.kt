/*
 * Decides whether a serializable fallback license covers an installed tool or a tool build. Each
 * validFor overload pulls a sales code and major release date from its input, returns false if
 * either is missing, and defers to one private check against the per-product fallback date.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * This license info comes from a fallback license.
 */
@Serializable
data class JBAFallbackLicenseInfo(
    val name: String,
    override val active: Boolean,
    override val licenseId: String,
    override val salesCode: ProductIdBySalesCode,
    /**
     * Fallback until date keyed by product id.
     */
    val fallbackDates: Map<ProductIdBySalesCode, LocalDate> = emptyMap()
) : LicenseInfo {
    override val displayName: LocalizableString get() = notr(name)
    /**
     * Products are exactly the fallback map's keys, so an empty map lists none.
     */
    override val products: List<ProductId> get() = fallbackDates.keys.toList()
    /**
     * Coverage is decided by release dates, not by an expiry time.
     */
    override val validUntil: Instant get() = Instant.DISTANT_FUTURE
    override val type: LicenseType get() = LicenseType.FALLBACK

    private fun isFallbackValidFor(salesCode: ProductIdBySalesCode, majorReleaseDate: LocalDate): Boolean {
        val fallbackDate = fallbackDates[salesCode] ?: return false
        // The boundary is inclusive: a fallback date of 2023-05-01 covers a 2023-05-01 release but
        // not 2023-05-02.
        return majorReleaseDate <= fallbackDate
    }

    /**
     * Each `?: return false` inside the argument list exits validFor itself before the check runs.
     */
    override fun validFor(tool: InstalledTool): Boolean =
        isFallbackValidFor(
            ProductIdBySalesCode(tool.salesCode ?: return false),
            tool.majorVersionReleaseDate ?: return false
        )

    override fun validFor(toolBuild: ToolBuild): Boolean {
        val licensing = toolBuild.version.licensing ?: return false
        return isFallbackValidFor(
            ProductIdBySalesCode(licensing.salesCode),
            licensing.releaseDate ?: return false
        )
    }
}
