package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.SecondaryText

/**
 * Holds the loading-row content as one shared lambda instance.
 */
internal object `ComposableSingletons$GatewayPluginsViewKt` {
    // Content shown inside the Loader while plugins are loading
    internal val `lambda$2035296432`: @Composable RowScope.() -> Unit = {
        SecondaryText(localI18n.current.tr("Loading…"))
    }
}
