/*
 * Defines the sealed, serializable contract for license records, so every implementation sits in
 * this module and package. The validFor checks accept a tool when either its tool id or its sales
 * code matches.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed interface LicenseInfo {
    val type: LicenseType
    val displayName: LocalizableString
    val validUntil: Instant
    val active: Boolean
    val products: List<ProductId>
    val salesCode: ProductIdBySalesCode?
    val licenseId: String?

    fun validFor(tool: InstalledTool): Boolean =
        validForToolId(tool.toolId) || validForSalesCode(tool.salesCode)

    /**
     * For a build, the sales code comes from the version's licensing data, which may be null.
     */
    fun validFor(toolBuild: ToolBuild): Boolean =
        validForToolId(toolBuild.tool.toolId) || validForSalesCode(toolBuild.version.licensing?.salesCode)
}
