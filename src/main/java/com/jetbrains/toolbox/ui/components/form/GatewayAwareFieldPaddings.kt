package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalGatewayIntegration

/**
 * Field paddings that adjust for gateway-aware context
 */
object GatewayAwareFieldPaddings {
    /**
     * Gateway aware paddings applied to field-based components
     */
    val current: PaddingValues
        /**
         * The getter is composable because it reads a composition local, so callers must be in
         * composition and see updates when it changes.
         */
        @Composable
        get() = when (LocalGatewayIntegration.current) {
            true -> defaultGatewayFieldPaddings
            false -> defaultFieldPaddings
        }
}
