package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Both lambdas emit nothing, so the row slot they fill stays empty.
 */
internal object `ComposableSingletons$GatewayUiPageKt` {
    // Empty content for GwLabel
    internal val `lambda$1465614344`: @Composable RowScope.() -> Unit = {
    }

    // Empty content for GwLink
    internal val `lambda$1466634041`: @Composable RowScope.() -> Unit = {
    }
}
