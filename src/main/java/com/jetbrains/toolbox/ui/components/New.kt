/*
 * Draws a small pink status dot, and declares an empty composable lambda.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NewIndicator(modifier: Modifier = Modifier) {
    Surface(
        color = CrystalPalette.Statuses.pink.current,
        shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
        modifier = modifier.size(getUnit(1))
    ) {
        
    }
}

@JvmField
val emptyNewIndicatorContent: @Composable () -> Unit =  @Composable {
}
