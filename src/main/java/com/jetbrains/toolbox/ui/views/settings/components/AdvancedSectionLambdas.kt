/*
 * Supplies composable lambdas for the advanced settings section. One draws the generic warning
 * icon, tinted with the current yellow status color and placed by the caller's Modifier. The other
 * runs inside an AnimatedVisibilityScope and shows red body2 error text wrapped in
 * withDangerousSettingLayout.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

internal object AdvancedSectionLambdas {
    /**
     * The caller's Modifier is passed straight through, so it alone controls placement.
     */
    @JvmField
    internal val warningIcon: @Composable (Modifier) -> Unit = { it: Modifier ->
        Icon(
            key = GenericImageKeys.warning,
            contentDescription = null,
            modifier = it,
            tint = CrystalPalette.Statuses.yellow.current,
        )
    }

    // Shows the given error text inside the dangerous-setting layout.
    @JvmField
    internal val errorText: @Composable AnimatedVisibilityScope.(String) -> Unit = { it: String ->
        withDangerousSettingLayout {
            // Only top padding of 0.5 units is set, and the other sides keep their zero default.
            Text(
                text = it,
                style = MaterialTheme.typography.body2,
                color = CrystalPalette.Statuses.redText.current,
                modifier = Modifier.padding(
                    top = 0.5.unit,
                ),
            )
        }
    }
}
