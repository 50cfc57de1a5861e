/*
 * Chooses the island color during composition: the environment color when background effects are
 * on, otherwise the no-effects color.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import org.jetbrains.crystal.theme.ThemeColor

object DefaultIslandColor {
    val current: ThemeColor
        /**
         * Composable getter, so each read follows the nearest LocalUseBackgroundEffects value.
         */
        @Composable
        get() = if (LocalUseBackgroundEffects.current) LocalEnvironmentIslandColor
        else NoEffectsIslandColor
}
