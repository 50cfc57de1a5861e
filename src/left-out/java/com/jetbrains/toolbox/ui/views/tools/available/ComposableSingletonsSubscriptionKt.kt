/*
 * Keeps three composable lambdas as single shared values that are created once and can be reused
 * in any composable slot: two draw a background component, and one draws an external-link icon.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import org.jetbrains.crystal.Icon

object `ComposableSingletons$SubscriptionKt` {

    internal val `lambda$874049909`: @Composable () -> Unit = {
        AppBackground()
    }

    internal val `lambda$1351997484`: @Composable () -> Unit = {
        DulBackground()
    }

    /**
     * The icon is 2 units square and takes its tint from the current content color, so it follows
     * the enclosing content.
     */
    internal val `lambda$1062409252`: @Composable () -> Unit = {
        val externalLinkIcon = GenericImageKeys.externalLink
        Icon(
            icon = externalLinkIcon,
            modifier = Modifier.size(2.unit),
            tint = LocalContentColor.current
        )
    }
}
