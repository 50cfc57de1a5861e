package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/**
 * Identifies a product by the id of its tool.
 */
@Serializable
@JvmInline
value class ProductIdByTool(
    @Serializable(with = ToolIdSerializer::class) val value: ToolId,
) : ProductId
