package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable

/** A product a licence covers: named by its tool id or by its sales code. */
@Serializable
sealed interface ProductId

/** How strong a licence is: later entries win when several licences cover a tool. */
enum class LicenseType { FALLBACK, NON_COMMERCIAL, GENERAL }

fun LicenseInfo.validForToolId(toolId: ToolId?): Boolean =
    toolId != null && products.any { it is ProductIdByTool && it.value == toolId }

fun LicenseInfo.validForSalesCode(salesCode: String?): Boolean =
    salesCode != null && (this.salesCode?.value == salesCode || products.any { it is ProductIdBySalesCode && it.value == salesCode })
