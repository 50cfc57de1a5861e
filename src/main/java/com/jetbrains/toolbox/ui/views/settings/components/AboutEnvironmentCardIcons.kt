/*
 * Holds ready-made composable lambdas that draw the icons of the about-environment card. The two
 * warning lambdas take no argument and draw the generic warning image at a fixed size of 2 units,
 * tinted with the current warning accent. The other three take the caller's Modifier and pass it
 * to Icon, showing the cpu, memory or toolbox image with no size or tint of their own.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.notifications.defaultWarningMessageAccent

import org.jetbrains.crystal.Icon

/**
 * Icon lambdas used by the about-environment card.
 */
internal object AboutEnvironmentCardIcons {
    @JvmField
    internal val memoryWarningIcon: @Composable () -> Unit = {
        Icon(
            key = GenericImageKeys.warning,
            contentDescription = null,
            size = 2.unit,
            tint = defaultWarningMessageAccent.current
        )
    }

    /**
     * Draws the same image, size and tint as memoryWarningIcon.
     */
    @JvmField
    internal val cpuWarningIcon: @Composable () -> Unit = {
        Icon(
            key = GenericImageKeys.warning,
            contentDescription = null,
            size = 2.unit,
            tint = defaultWarningMessageAccent.current
        )
    }

    /**
     * Placement and sizing come from the caller's Modifier, since no size is passed.
     */
    @JvmField
    internal val cpuIcon: @Composable (Modifier) -> Unit = { it: Modifier ->
        Icon(
            key = GenericImageKeys.cpu,
            contentDescription = null,
            modifier = it
        )
    }

    @JvmField
    internal val memoryIcon: @Composable (Modifier) -> Unit = { it: Modifier ->
        Icon(
            key = GenericImageKeys.memory,
            contentDescription = null,
            modifier = it
        )
    }

    /**
     * Takes its key from JetBrainsImageKeys rather than GenericImageKeys.
     */
    @JvmField
    internal val toolboxIcon: @Composable (Modifier) -> Unit = { it: Modifier ->
        Icon(
            key = JetBrainsImageKeys.toolbox,
            contentDescription = null,
            modifier = it
        )
    }
}
