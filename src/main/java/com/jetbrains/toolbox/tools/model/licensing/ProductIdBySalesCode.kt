package com.jetbrains.toolbox.tools.model.licensing

import kotlinx.serialization.Serializable

/**
 * Identifies a product by its sales code.
 */
@Serializable
@JvmInline
value class ProductIdBySalesCode(
    val value: String,
) : ProductId
